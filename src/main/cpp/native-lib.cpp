/*
 * native-lib: the OpenCV helpers behind com.obvetro.scanner.util.OCVUtil and the demo
 * com.obvetro.scanner.ui.MainActivity.gray, on OpenCV 4.
 *
 * Mats travel as the address of a cv::Mat (Java's Mat.nativeObj). Output Mats are filled by
 * assigning to that cv::Mat, so the Java object sees the new data. No function keeps global
 * mutable state, so calls on different threads, each with its own handle, do not interfere.
 * An OpenCV error never crosses into Java: the call then reports failure (null, or an empty or
 * unchanged output Mat) and prints the message on stderr.
 */
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <set>
#include <string>
#include <vector>

using namespace cv;

namespace {

/** The per-call helper behind createOCVUtil: remembers where cutRect cut its region. */
struct OCVHelper {
    Point2f cutOffset{0.f, 0.f};
};

inline Mat *matAt(jlong address) {
    return reinterpret_cast<Mat *>(address);
}

inline OCVHelper *helperAt(jlong handle) {
    return reinterpret_cast<OCVHelper *>(handle);
}

void logError(const char *where, const std::exception &e) {
    std::fprintf(stderr, "native-lib %s: %s\n", where, e.what());
}

/** Grey copy of a 1-, 3- or 4-channel 8-bit image; rgba tells the channel order of colour input. */
Mat toGray(const Mat &src, bool rgba) {
    Mat gray;
    if (src.channels() == 4) {
        cvtColor(src, gray, rgba ? COLOR_RGBA2GRAY : COLOR_BGRA2GRAY);
    } else if (src.channels() == 3) {
        cvtColor(src, gray, rgba ? COLOR_RGB2GRAY : COLOR_BGR2GRAY);
    } else {
        gray = src.clone();
    }
    return gray;
}

/** Odd kernel size at least minimum. */
int oddSize(double size, int minimum) {
    int k = std::max(minimum, static_cast<int>(size));
    return k | 1;
}

/**
 * Divides one 8-bit channel by its estimated paper brightness, so the paper becomes about 255
 * whatever the lighting, while strokes stay dark. The background is estimated on a copy at most
 * 512 px wide by closing away thin dark strokes and smoothing.
 */
Mat normalizeBackground(const Mat &channel) {
    double scale = std::min(1.0, 512.0 / std::max(channel.cols, channel.rows));
    Mat small;
    resize(channel, small, Size(), scale, scale, INTER_AREA);
    int k = oddSize(std::max(small.cols, small.rows) / 25.0, 7);
    Mat bg;
    dilate(small, bg, getStructuringElement(MORPH_ELLIPSE, Size(k, k)));
    medianBlur(bg, bg, 21);
    GaussianBlur(bg, bg, Size(k, k), 0);
    resize(bg, bg, channel.size(), 0, 0, INTER_LINEAR);
    max(bg, 1, bg);
    Mat out;
    divide(channel, bg, out, 255.0);
    return out;
}

/** Linear stretch: lo and below become 0, hi and above 255. */
Mat stretchLut(int lo, int hi) {
    Mat lut(1, 256, CV_8U);
    for (int i = 0; i < 256; i++) {
        lut.at<uchar>(i) = saturate_cast<uchar>((i - lo) * 255.0 / (hi - lo));
    }
    return lut;
}

/** Colour channels (1 or 3) and the alpha channel (empty without one) of an 8-bit image. */
void splitColour(const Mat &src, std::vector<Mat> &colour, Mat &alpha) {
    std::vector<Mat> channels;
    split(src, channels);
    alpha.release();
    if (channels.size() == 4) {
        alpha = channels[3];
        channels.pop_back();
    } else if (channels.size() == 2) {
        alpha = channels[1];
        channels.pop_back();
    }
    colour = channels;
}

/** Rebuilds an image with the type of like from colour channels (or one grey channel) and alpha. */
Mat mergeLike(const Mat &like, std::vector<Mat> colour, const Mat &alpha) {
    int wanted = like.channels() >= 3 ? 3 : 1;
    if (colour.size() == 1 && wanted == 3) {
        colour = {colour[0], colour[0], colour[0]};
    } else if (colour.size() == 3 && wanted == 1) {
        Mat grey;
        Mat merged;
        merge(colour, merged);
        cvtColor(merged, grey, COLOR_RGB2GRAY);
        colour = {grey};
    }
    if (!alpha.empty()) {
        colour.push_back(alpha);
    }
    Mat out;
    merge(colour, out);
    return out;
}

/**
 * Corners ordered TL, BL, BR, TR: the top-left is the corner with the smallest x + y, and the
 * others follow it around the centre counter-clockwise on screen (y grows downwards).
 */
std::vector<Point2f> orderCorners(const std::vector<Point2f> &pts) {
    Point2f centre(0.f, 0.f);
    for (const Point2f &p : pts) {
        centre += p;
    }
    centre *= 1.0f / pts.size();
    std::vector<Point2f> sorted = pts;
    // Descending angle: TL (-135) -> BL (135) -> BR (45) -> TR (-45), cyclically.
    std::sort(sorted.begin(), sorted.end(), [&](const Point2f &a, const Point2f &b) {
        return std::atan2(a.y - centre.y, a.x - centre.x)
               > std::atan2(b.y - centre.y, b.x - centre.x);
    });
    size_t first = 0;
    for (size_t i = 1; i < sorted.size(); i++) {
        if (sorted[i].x + sorted[i].y < sorted[first].x + sorted[first].y) {
            first = i;
        }
    }
    std::vector<Point2f> ordered;
    for (size_t i = 0; i < sorted.size(); i++) {
        ordered.push_back(sorted[(first + i) % sorted.size()]);
    }
    return ordered;
}

/**
 * Finds the largest convex quadrilateral outline (at least 8% of the image, not the image frame)
 * in a grey image, trying Canny edges and an Otsu mask. Corners are in the grey image's pixels.
 */
bool findPage(const Mat &gray, std::vector<Point2f> &quad) {
    double scale = std::min(1.0, 500.0 / std::max(gray.cols, gray.rows));
    Mat small;
    resize(gray, small, Size(), scale, scale, INTER_AREA);
    GaussianBlur(small, small, Size(5, 5), 0);

    Mat otsu;
    double level = threshold(small, otsu, 0, 255, THRESH_BINARY | THRESH_OTSU);
    morphologyEx(otsu, otsu, MORPH_CLOSE, getStructuringElement(MORPH_RECT, Size(5, 5)));
    Mat edges;
    Canny(small, edges, std::max(10.0, level * 0.5), std::max(20.0, level));
    dilate(edges, edges, getStructuringElement(MORPH_RECT, Size(3, 3)));

    double minArea = 0.08 * small.cols * small.rows;
    double bestArea = 0;
    std::vector<Point> best;
    for (const Mat &binary : {edges, otsu}) {
        std::vector<std::vector<Point>> contours;
        findContours(binary, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
        for (const std::vector<Point> &contour : contours) {
            std::vector<Point> hull;
            convexHull(contour, hull);
            double hullArea = contourArea(hull);
            if (hullArea < minArea || hullArea <= bestArea) {
                continue;
            }
            double perimeter = arcLength(hull, true);
            std::vector<Point> approx;
            for (double eps : {0.02, 0.04, 0.06}) {
                approxPolyDP(hull, approx, eps * perimeter, true);
                if (approx.size() <= 4) {
                    break;
                }
            }
            if (approx.size() != 4 || !isContourConvex(approx)) {
                continue;
            }
            // The frame itself (an Otsu mask of a plain picture) is no page.
            int onFrame = 0;
            for (const Point &p : approx) {
                if ((p.x <= 2 || p.x >= small.cols - 3) && (p.y <= 2 || p.y >= small.rows - 3)) {
                    onFrame++;
                }
            }
            if (onFrame == 4) {
                continue;
            }
            double area = contourArea(approx);
            // The quadrilateral must really describe the outline, not cut across it.
            if (area >= minArea && area >= 0.85 * hullArea && area > bestArea) {
                bestArea = area;
                best = approx;
            }
        }
    }
    if (best.empty()) {
        return false;
    }
    quad.clear();
    for (const Point &p : best) {
        quad.emplace_back(p.x / scale, p.y / scale);
    }
    quad = orderCorners(quad);
    return true;
}

/** Rotates clockwise by 0, 90, 180 or 270 degrees (other values leave the image as it is). */
Mat rotateClockwise(const Mat &src, int degrees) {
    Mat out;
    switch (((degrees % 360) + 360) % 360) {
        case 90: rotate(src, out, ROTATE_90_CLOCKWISE); break;
        case 180: rotate(src, out, ROTATE_180); break;
        case 270: rotate(src, out, ROTATE_90_COUNTERCLOCKWISE); break;
        default: out = src; break;
    }
    return out;
}

/** Object[] of double[] built from rows of n values each; null on a JNI failure. */
jobjectArray toJavaArrays(JNIEnv *env, const std::vector<std::vector<double>> &rows) {
    jclass doubleArray = env->FindClass("[D");
    if (doubleArray == nullptr) {
        return nullptr;
    }
    jsize count = static_cast<jsize>(rows.size());
    jobjectArray result = env->NewObjectArray(count, doubleArray, nullptr);
    if (result == nullptr) {
        return nullptr;
    }
    for (size_t i = 0; i < rows.size(); i++) {
        jdoubleArray row = env->NewDoubleArray(static_cast<jsize>(rows[i].size()));
        if (row == nullptr) {
            return nullptr;
        }
        env->SetDoubleArrayRegion(row, 0, static_cast<jsize>(rows[i].size()), rows[i].data());
        env->SetObjectArrayElement(result, static_cast<jsize>(i), row);
        env->DeleteLocalRef(row);
    }
    return result;
}

/** The 4 corners of a Java double[4][2] (Object[] of double[]); false unless all 4 are there. */
bool readCorners(JNIEnv *env, jobjectArray points, std::vector<Point2f> &corners) {
    if (points == nullptr || env->GetArrayLength(points) != 4) {
        return false;
    }
    corners.clear();
    for (jsize i = 0; i < 4; i++) {
        jobject item = env->GetObjectArrayElement(points, i);
        if (item == nullptr) {
            return false;
        }
        jdoubleArray xy = static_cast<jdoubleArray>(item);
        if (env->GetArrayLength(xy) < 2) {
            env->DeleteLocalRef(item);
            return false;
        }
        jdouble values[2];
        env->GetDoubleArrayRegion(xy, 0, 2, values);
        env->DeleteLocalRef(item);
        corners.emplace_back(static_cast<float>(values[0]), static_cast<float>(values[1]));
    }
    return true;
}

/** Page corners of a 1-, 3- or 4-channel image after a clockwise rotation, as a Java array. */
jobjectArray detectCorners(JNIEnv *env, const Mat &src, int rotation) {
    if (src.empty()) {
        return nullptr;
    }
    Mat gray = rotateClockwise(toGray(src, false), rotation);
    std::vector<Point2f> quad;
    if (!findPage(gray, quad)) {
        return nullptr;
    }
    std::vector<std::vector<double>> rows;
    for (const Point2f &p : quad) {
        rows.push_back({p.x, p.y});
    }
    return toJavaArrays(env, rows);
}

/** Bounding box of the corners, grown by 2 px and clipped to the image. */
Rect cornerBounds(const std::vector<Point2f> &corners, const Size &size) {
    Rect box = boundingRect(corners);
    box.x -= 2;
    box.y -= 2;
    box.width += 4;
    box.height += 4;
    return box & Rect(0, 0, size.width, size.height);
}

/** RGB copy (or the same Mat) of RGBA, RGB or grey input. */
Mat toRgb(const Mat &src) {
    Mat rgb;
    if (src.channels() == 4) {
        cvtColor(src, rgb, COLOR_RGBA2RGB);
    } else if (src.channels() == 1) {
        cvtColor(src, rgb, COLOR_GRAY2RGB);
    } else {
        rgb = src;
    }
    return rgb;
}

} // namespace

extern "C" {

/** createOCVUtil: a new helper handle, freed by cleanOCVUtil. */
JNIEXPORT jlong JNICALL
Java_com_obvetro_scanner_util_OCVUtil_createOCVUtil(JNIEnv *, jobject) {
    return reinterpret_cast<jlong>(new OCVHelper());
}

/** cleanOCVUtil: frees a handle made by createOCVUtil (0 is ignored). */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_cleanOCVUtil(JNIEnv *, jobject, jlong handle) {
    delete helperAt(handle);
}

/**
 * getTransformedImageArray: callers pass (Mat address, isHander, rotation, handle). The page
 * corners as 4 double[2] {x, y} ordered TL, BL, BR, TR, in the pixels of the input turned
 * clockwise by rotation degrees; null for an empty input or when no page is found.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_obvetro_scanner_util_OCVUtil_getTransformedImageArray(JNIEnv *env, jobject, jlong mat,
        jboolean, jint rotation, jlong) {
    try {
        if (mat == 0) {
            return nullptr;
        }
        return detectCorners(env, *matAt(mat), rotation);
    } catch (const std::exception &e) {
        logError("getTransformedImageArray", e);
        return nullptr;
    }
}

/**
 * cutRect: out becomes a copy of the region of src that bounds the 4 corners; the handle keeps
 * the region's offset for transformTs. out is left empty when the corners are unusable.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_cutRect(JNIEnv *env, jobject, jlong handle, jlong out,
        jlong src, jobjectArray points) {
    try {
        Mat &dst = *matAt(out);
        const Mat &image = *matAt(src);
        std::vector<Point2f> corners;
        Rect box;
        if (!image.empty() && readCorners(env, points, corners)) {
            box = cornerBounds(corners, image.size());
        }
        if (box.area() <= 0) {
            dst = Mat();
            return;
        }
        dst = image(box).clone();
        if (handle != 0) {
            helperAt(handle)->cutOffset = Point2f(static_cast<float>(box.x),
                                                  static_cast<float>(box.y));
        }
    } catch (const std::exception &e) {
        logError("cutRect", e);
    }
}

/**
 * transformTs: dst becomes the page inside the 4 corners (given in the image cutRect cut from)
 * warped to an upright rectangle, 4-channel in the input's channel order; empty (width 0) on
 * failure.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_transformTs(JNIEnv *env, jobject, jlong handle, jlong mDst,
        jlong mat, jobjectArray points) {
    try {
        Mat &dst = *matAt(mDst);
        Mat in = *matAt(mat);
        std::vector<Point2f> corners;
        if (in.empty() || !readCorners(env, points, corners)) {
            dst = Mat();
            return;
        }
        Point2f offset = handle != 0 ? helperAt(handle)->cutOffset : Point2f(0.f, 0.f);
        for (Point2f &p : corners) {
            p -= offset;
        }
        std::vector<Point2f> q = orderCorners(corners); // TL, BL, BR, TR
        double width = std::max(norm(q[3] - q[0]), norm(q[2] - q[1]));
        double height = std::max(norm(q[1] - q[0]), norm(q[2] - q[3]));
        int w = static_cast<int>(std::lround(width));
        int h = static_cast<int>(std::lround(height));
        if (w < 2 || h < 2) {
            dst = Mat();
            return;
        }
        if (in.channels() == 3) {
            cvtColor(in, in, COLOR_BGR2BGRA);
        } else if (in.channels() == 1) {
            cvtColor(in, in, COLOR_GRAY2BGRA);
        }
        std::vector<Point2f> from = {q[0], q[3], q[2], q[1]};
        std::vector<Point2f> to = {Point2f(0.f, 0.f), Point2f(w - 1.f, 0.f),
                                   Point2f(w - 1.f, h - 1.f), Point2f(0.f, h - 1.f)};
        Mat warped;
        warpPerspective(in, warped, getPerspectiveTransform(from, to), Size(w, h), INTER_LINEAR,
                        BORDER_REPLICATE);
        dst = warped;
    } catch (const std::exception &e) {
        logError("transformTs", e);
        *matAt(mDst) = Mat();
    }
}

/**
 * filterByIndex: filters mat in place (origin is the same Mat), keeping its size, type and
 * alpha. 0 leaves it as it is, 1 "增强" whitens the paper and deepens the strokes, 2 "增亮"
 * brightens, 3 "黑白" makes it black and white, 4 "灰度" grey. Input is RGBA.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_filterByIndex(JNIEnv *, jobject, jlong, jlong mat, jlong,
        jint index, jboolean) {
    try {
        Mat &image = *matAt(mat);
        if (image.empty() || image.depth() != CV_8U || index < 1 || index > 4) {
            return;
        }
        std::vector<Mat> colour;
        Mat alpha;
        splitColour(image, colour, alpha);
        std::vector<Mat> result;
        if (index == 1) {
            Mat lut = stretchLut(50, 230);
            for (const Mat &channel : colour) {
                Mat enhanced;
                LUT(normalizeBackground(channel), lut, enhanced);
                result.push_back(enhanced);
            }
        } else if (index == 2) {
            Mat lut(1, 256, CV_8U);
            for (int i = 0; i < 256; i++) {
                lut.at<uchar>(i) = saturate_cast<uchar>(255.0 * std::pow(i / 255.0, 0.7));
            }
            for (const Mat &channel : colour) {
                Mat bright;
                LUT(channel, lut, bright);
                result.push_back(bright);
            }
        } else {
            Mat merged;
            merge(colour, merged);
            Mat gray = toGray(merged, true);
            if (index == 3) {
                Mat normalized = normalizeBackground(gray);
                Mat ignored;
                double level = threshold(normalized, ignored, 0, 255, THRESH_BINARY | THRESH_OTSU);
                level = std::min(210.0, std::max(110.0, level));
                threshold(normalized, gray, level, 255, THRESH_BINARY);
            }
            result.push_back(gray);
        }
        image = mergeLike(image, result, alpha);
    } catch (const std::exception &e) {
        logError("filterByIndex", e);
    }
}

/**
 * sign: dst becomes a BGRA picture of the signature in src (a BGR photo of ink on paper): the
 * ink with the paper's colour cast removed, opaque, and the paper transparent, with soft edges.
 * An empty src leaves dst empty.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_sign(JNIEnv *, jobject, jlong, jlong src, jlong mDst,
        jboolean) {
    try {
        Mat &dst = *matAt(mDst);
        const Mat &image = *matAt(src);
        if (image.empty()) {
            dst = Mat();
            return;
        }
        Mat bgr;
        if (image.channels() == 4) {
            cvtColor(image, bgr, COLOR_BGRA2BGR);
        } else if (image.channels() == 1) {
            cvtColor(image, bgr, COLOR_GRAY2BGR);
        } else {
            bgr = image;
        }
        if (bgr.depth() != CV_8U) {
            bgr.convertTo(bgr, CV_8U);
        }
        Mat paper = normalizeBackground(toGray(bgr, false));
        // Paper (normalised to about 255) is transparent from 200 up, ink opaque from 120 down.
        Mat alpha;
        LUT(paper, stretchLut(120, 200), alpha);
        bitwise_not(alpha, alpha);
        std::vector<Mat> channels;
        split(bgr, channels);
        Mat lut = stretchLut(40, 230);
        for (Mat &channel : channels) {
            LUT(normalizeBackground(channel), lut, channel);
        }
        channels.push_back(alpha);
        Mat out;
        merge(channels, out);
        dst = out;
    } catch (const std::exception &e) {
        logError("sign", e);
    }
}

/**
 * changeBGColor: out becomes the BGRA photo "after" (the beautified RGBA photo; "before" when
 * after is empty) with its background replaced by the colour r, g, b. The background is the
 * region joined to the top, left and right edges whose colour is close to those edges' colour.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_changeBGColor(JNIEnv *, jobject, jlong, jboolean,
        jlong before, jlong after, jlong mOut, jint r, jint g, jint b) {
    try {
        Mat &out = *matAt(mOut);
        Mat photo = after != 0 ? *matAt(after) : Mat();
        if (photo.empty() && before != 0) {
            photo = *matAt(before);
        }
        if (photo.empty()) {
            out = Mat();
            return;
        }
        Mat rgb = toRgb(photo);

        // Work on a copy at most 400 px wide in Lab, where distances follow seen colour.
        double scale = std::min(1.0, 400.0 / std::max(rgb.cols, rgb.rows));
        Mat small;
        resize(rgb, small, Size(), scale, scale, INTER_AREA);
        GaussianBlur(small, small, Size(3, 3), 0);
        Mat lab;
        cvtColor(small, lab, COLOR_RGB2Lab);
        lab.convertTo(lab, CV_32FC3);

        int strip = std::max(2, std::min(small.cols, small.rows) / 30);
        std::vector<Vec3f> samples;
        for (int y = 0; y < small.rows; y++) {
            for (int x = 0; x < small.cols; x++) {
                if (y < strip || x < strip || x >= small.cols - strip) {
                    samples.push_back(lab.at<Vec3f>(y, x));
                }
            }
        }
        Vec3f bgLab;
        for (int c = 0; c < 3; c++) {
            std::vector<float> values;
            for (const Vec3f &s : samples) {
                values.push_back(s[c]);
            }
            std::nth_element(values.begin(), values.begin() + values.size() / 2, values.end());
            bgLab[c] = values[values.size() / 2];
        }
        Mat distance(small.size(), CV_32F);
        for (int y = 0; y < small.rows; y++) {
            for (int x = 0; x < small.cols; x++) {
                distance.at<float>(y, x) = static_cast<float>(norm(lab.at<Vec3f>(y, x) - bgLab));
            }
        }
        // The limit follows how much the edge colour itself varies.
        std::vector<float> edgeDistances;
        for (const Vec3f &s : samples) {
            edgeDistances.push_back(static_cast<float>(norm(s - bgLab)));
        }
        size_t at = edgeDistances.size() * 8 / 10;
        std::nth_element(edgeDistances.begin(), edgeDistances.begin() + at, edgeDistances.end());
        float limit = std::min(60.f, std::max(18.f, edgeDistances[at] * 2.f + 8.f));

        Mat candidate = distance < limit;
        Mat labels;
        connectedComponents(candidate, labels, 4, CV_32S);
        std::set<int> edgeLabels;
        for (int y = 0; y < small.rows; y++) {
            for (int x = 0; x < small.cols; x++) {
                if ((y == 0 || x == 0 || x == small.cols - 1) && candidate.at<uchar>(y, x)) {
                    edgeLabels.insert(labels.at<int>(y, x));
                }
            }
        }
        Mat background = Mat::zeros(small.size(), CV_8U);
        for (int y = 0; y < small.rows; y++) {
            for (int x = 0; x < small.cols; x++) {
                if (candidate.at<uchar>(y, x) && edgeLabels.count(labels.at<int>(y, x))) {
                    background.at<uchar>(y, x) = 255;
                }
            }
        }
        Mat kernel = getStructuringElement(MORPH_ELLIPSE, Size(3, 3));
        morphologyEx(background, background, MORPH_OPEN, kernel);
        morphologyEx(background, background, MORPH_CLOSE, kernel);
        // One pixel more, so the old colour blended into the person's outline goes too.
        dilate(background, background, kernel);

        // Soft edge at full size.
        Mat weight;
        resize(background, weight, rgb.size(), 0, 0, INTER_LINEAR);
        int feather = oddSize(std::max(rgb.cols, rgb.rows) / 200.0, 3);
        GaussianBlur(weight, weight, Size(feather, feather), 0);
        weight.convertTo(weight, CV_32F, 1.0 / 255);
        Mat weight3;
        cvtColor(weight, weight3, COLOR_GRAY2RGB);
        Mat rgbF;
        rgb.convertTo(rgbF, CV_32FC3);
        Mat fill(rgb.size(), CV_32FC3, Scalar(r, g, b));
        Mat blended = rgbF.mul(Scalar::all(1.0) - weight3) + fill.mul(weight3);
        blended.convertTo(blended, CV_8UC3);
        cvtColor(blended, out, COLOR_RGB2BGRA);
    } catch (const std::exception &e) {
        logError("changeBGColor", e);
    }
}

/**
 * getIDPhoto: callers pass (handle, cut, score, out, red, green, blue, ratio, flag). out becomes
 * the BGRA ID photo: the person (cut, RGBA) laid over the colour r, g, b with the grey score map
 * (RGBA, resized to cut if needed) as opacity, with 8% headroom added above, then cut to width /
 * height = ratio: a wide picture loses its sides around the person, a tall one its bottom. out
 * stays empty on failure.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_OCVUtil_getIDPhoto(JNIEnv *, jobject, jlong, jlong mCut, jlong mScore,
        jlong mOut, jint r, jint g, jint b, jfloat ratio, jboolean) {
    try {
        Mat &out = *matAt(mOut);
        const Mat &cut = *matAt(mCut);
        const Mat &score = *matAt(mScore);
        if (cut.empty() || score.empty()) {
            out = Mat();
            return;
        }
        std::vector<Mat> scoreChannels;
        split(score, scoreChannels);
        Mat opacity;
        resize(scoreChannels[0], opacity, cut.size(), 0, 0, INTER_LINEAR);
        opacity.convertTo(opacity, CV_32F, 1.0 / 255);
        Mat cover = opacity.clone(); // share of the background that the person hides
        if (cut.channels() == 4) {
            // Colours are premultiplied by the cut's own alpha.
            std::vector<Mat> cutChannels;
            split(cut, cutChannels);
            Mat cutAlpha;
            cutChannels[3].convertTo(cutAlpha, CV_32F, 1.0 / 255);
            cover = opacity.mul(cutAlpha);
        }
        Mat rgbF;
        toRgb(cut).convertTo(rgbF, CV_32FC3);
        Mat opacity3;
        Mat cover3;
        cvtColor(opacity, opacity3, COLOR_GRAY2RGB);
        cvtColor(cover, cover3, COLOR_GRAY2RGB);
        Mat fill(cut.size(), CV_32FC3, Scalar(r, g, b));
        Mat blended = rgbF.mul(opacity3) + fill.mul(Scalar::all(1.0) - cover3);
        blended.convertTo(blended, CV_8UC3);

        int headroom = static_cast<int>(std::lround(blended.rows * 0.08));
        copyMakeBorder(blended, blended, headroom, 0, 0, 0, BORDER_CONSTANT, Scalar(r, g, b));
        copyMakeBorder(opacity, opacity, headroom, 0, 0, 0, BORDER_CONSTANT, Scalar(0));

        Rect keep(0, 0, blended.cols, blended.rows);
        if (ratio > 0) {
            double current = blended.cols * 1.0 / blended.rows;
            if (current > ratio) {
                // Too wide: keep a band centred on the person's horizontal centre.
                int w = std::max(1, static_cast<int>(std::lround(blended.rows * ratio)));
                Moments m = moments(opacity);
                double centre = m.m00 > 0 ? m.m10 / m.m00 : blended.cols / 2.0;
                int x = static_cast<int>(std::lround(centre - w / 2.0));
                x = std::max(0, std::min(blended.cols - w, x));
                keep = Rect(x, 0, w, blended.rows);
            } else if (current < ratio) {
                // Too tall: keep the top, with the head and shoulders.
                int h = std::max(1, static_cast<int>(std::lround(blended.cols / ratio)));
                keep = Rect(0, 0, blended.cols, std::min(h, blended.rows));
            }
        }
        cvtColor(blended(keep), out, COLOR_RGB2BGRA);
    } catch (const std::exception &e) {
        logError("getIDPhoto", e);
    }
}

/**
 * detectFace: the faces that the cascade file at cascadeFileName finds in the RGBA mat, each a
 * double[4] {x, y, width, height}; an empty array for no face, null when the cascade or the
 * image is unusable.
 */
JNIEXPORT jobjectArray JNICALL
Java_com_obvetro_scanner_util_OCVUtil_detectFace(JNIEnv *env, jobject, jlong, jlong mat,
        jstring cascadeFileName) {
    try {
        if (mat == 0 || cascadeFileName == nullptr || matAt(mat)->empty()) {
            return nullptr;
        }
        const char *chars = env->GetStringUTFChars(cascadeFileName, nullptr);
        std::string path(chars);
        env->ReleaseStringUTFChars(cascadeFileName, chars);
        CascadeClassifier classifier;
        if (!classifier.load(path)) {
            return nullptr;
        }
        Mat gray = toGray(*matAt(mat), true);
        equalizeHist(gray, gray);
        int minSide = std::max(24, std::min(gray.cols, gray.rows) / 12);
        std::vector<Rect> faces;
        classifier.detectMultiScale(gray, faces, 1.1, 4, 0, Size(minSide, minSide));
        std::vector<std::vector<double>> rows;
        for (const Rect &face : faces) {
            rows.push_back({static_cast<double>(face.x), static_cast<double>(face.y),
                            static_cast<double>(face.width), static_cast<double>(face.height)});
        }
        return toJavaArrays(env, rows);
    } catch (const std::exception &e) {
        logError("detectFace", e);
        return nullptr;
    }
}

/** blur1: the hidden translate appid; nothing is hidden here, so an empty string. */
JNIEXPORT jstring JNICALL
Java_com_obvetro_scanner_util_OCVUtil_blur1(JNIEnv *env, jobject) {
    return env->NewStringUTF("");
}

/** blur2: the hidden translate key; nothing is hidden here, so an empty string. */
JNIEXPORT jstring JNICALL
Java_com_obvetro_scanner_util_OCVUtil_blur2(JNIEnv *env, jobject) {
    return env->NewStringUTF("");
}

/**
 * MainActivity.gray: the w x h ARGB pixels as grey ARGB ints (luma 0.299 R + 0.587 G + 0.114 B,
 * alpha kept).
 */
JNIEXPORT jintArray JNICALL
Java_com_obvetro_scanner_ui_MainActivity_gray(JNIEnv *env, jobject, jintArray pixels, jint w,
        jint h) {
    jsize count = w > 0 && h > 0 ? w * h : 0;
    jintArray result = env->NewIntArray(count);
    if (result == nullptr || pixels == nullptr) {
        return result;
    }
    jsize available = std::min(count, env->GetArrayLength(pixels));
    std::vector<jint> values(count, static_cast<jint>(0xFF000000));
    env->GetIntArrayRegion(pixels, 0, available, values.data());
    for (jsize i = 0; i < available; i++) {
        unsigned int c = static_cast<unsigned int>(values[i]);
        unsigned int red = (c >> 16) & 0xFF;
        unsigned int green = (c >> 8) & 0xFF;
        unsigned int blue = c & 0xFF;
        unsigned int grey = (red * 299 + green * 587 + blue * 114 + 500) / 1000;
        values[i] = static_cast<jint>((c & 0xFF000000u) | (grey << 16) | (grey << 8) | grey);
    }
    env->SetIntArrayRegion(result, 0, count, values.data());
    return result;
}

} // extern "C"
