/*
 * Part of the stand-in server (StandInServer): the picture work behind its stand-in answers,
 * with javax.imageio and Java2D only: scaling, contrast stretch, a foreground score map, colour
 * names, motion frames, animated GIF, an MJPEG MP4 and small generated images.
 */
package com.obvetro.scanner.stub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

final class Pictures {

    private Pictures() {
    }

    /** The picture in bytes (JPEG, PNG, GIF, BMP), or null when it is none. */
    static BufferedImage read(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null ? null : rgb(image);
        } catch (IOException e) {
            return null;
        }
    }

    /** Encodes as "jpg" or "png". */
    static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(format.equals("png") ? image : rgb(image), format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The picture scaled to fit width x height (0 = no limit on that side), keeping its shape and
     * never enlarged; null when bytes is no picture or no limit is given.
     */
    static byte[] resize(byte[] bytes, int width, int height, String format) {
        BufferedImage image = read(bytes);
        if (image == null || (width <= 0 && height <= 0)) {
            return null;
        }
        return encode(fit(image, width <= 0 ? Integer.MAX_VALUE : width, height <= 0 ? Integer.MAX_VALUE : height),
                format);
    }

    /** Scaled down to fit maxWidth x maxHeight (shape kept); the same image when it fits. */
    static BufferedImage fit(BufferedImage image, int maxWidth, int maxHeight) {
        double scale = Math.min(1.0, Math.min(maxWidth / (double) image.getWidth(),
                maxHeight / (double) image.getHeight()));
        if (scale >= 1.0) {
            return image;
        }
        return scale(image, Math.max(1, (int) Math.round(image.getWidth() * scale)),
                Math.max(1, (int) Math.round(image.getHeight() * scale)));
    }

    static BufferedImage scale(BufferedImage image, int width, int height) {
        BufferedImage current = image;
        // halve first for big reductions, so bilinear sampling does not skip pixels
        while (current.getWidth() / 2 >= width && current.getHeight() / 2 >= height) {
            current = draw(current, 0, 0, current.getWidth(), current.getHeight(),
                    current.getWidth() / 2, current.getHeight() / 2);
        }
        return draw(current, 0, 0, current.getWidth(), current.getHeight(), width, height);
    }

    /** The region (x, y, w, h) of image drawn into a new width x height picture. */
    private static BufferedImage draw(BufferedImage image, double x, double y, double w, double h,
                                      int width, int height) {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, (int) Math.round(x), (int) Math.round(y),
                (int) Math.round(x + w), (int) Math.round(y + h), null);
        g.dispose();
        return out;
    }

    private static BufferedImage rgb(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    // ---------------------------------------------------------------- restore

    /** Each channel stretched so that its 1st..99th percentiles span 0..255. */
    static BufferedImage contrastStretch(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        int[] low = new int[3];
        int[] high = new int[3];
        for (int c = 0; c < 3; c++) {
            int[] histogram = new int[256];
            for (int p : pixels) {
                histogram[(p >> (16 - 8 * c)) & 0xff]++;
            }
            low[c] = percentile(histogram, pixels.length / 100);
            high[c] = percentile(histogram, pixels.length - pixels.length / 100 - 1);
        }
        for (int i = 0; i < pixels.length; i++) {
            int out = 0;
            for (int c = 0; c < 3; c++) {
                int v = (pixels[i] >> (16 - 8 * c)) & 0xff;
                int range = Math.max(1, high[c] - low[c]);
                int s = Math.max(0, Math.min(255, (v - low[c]) * 255 / range));
                out |= s << (16 - 8 * c);
            }
            pixels[i] = out;
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        result.setRGB(0, 0, w, h, pixels, 0, w);
        return result;
    }

    private static int percentile(int[] histogram, int rank) {
        int sum = 0;
        for (int v = 0; v < 256; v++) {
            sum += histogram[v];
            if (sum > rank) {
                return v;
            }
        }
        return 255;
    }

    /** A 3x3 median per channel: thin scratches and specks vanish. */
    static BufferedImage median(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] in = image.getRGB(0, 0, w, h, null, 0, w);
        int[] out = new int[in.length];
        int[] window = new int[9];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int value = 0;
                for (int c = 0; c < 3; c++) {
                    int n = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = Math.max(0, Math.min(w - 1, x + dx));
                            int yy = Math.max(0, Math.min(h - 1, y + dy));
                            window[n++] = (in[yy * w + xx] >> (16 - 8 * c)) & 0xff;
                        }
                    }
                    Arrays.sort(window);
                    value |= window[4] << (16 - 8 * c);
                }
                out[y * w + x] = value;
            }
        }
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        result.setRGB(0, 0, w, h, out, 0, w);
        return result;
    }

    // ---------------------------------------------------------------- segmentation

    /**
     * A grey score map of the same size: 0 where a pixel has the border colour, rising to 255 as
     * it differs more than the border itself varies. box receives left, top, width, height of the
     * pixels scoring 128 or more (width 0 when there are none).
     */
    static BufferedImage scoreMap(BufferedImage image, int[] box) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] p = image.getRGB(0, 0, w, h, null, 0, w);
        int ring = Math.max(1, Math.min(w, h) / 50);
        long[] sum = new long[3];
        int count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < ring || y < ring || x >= w - ring || y >= h - ring) {
                    for (int c = 0; c < 3; c++) {
                        sum[c] += (p[y * w + x] >> (16 - 8 * c)) & 0xff;
                    }
                    count++;
                }
            }
        }
        double[] border = {sum[0] / (double) count, sum[1] / (double) count, sum[2] / (double) count};
        double spread = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < ring || y < ring || x >= w - ring || y >= h - ring) {
                    spread += distance(p[y * w + x], border);
                }
            }
        }
        spread /= count;
        double t0 = 2 * spread + 10;
        double t1 = t0 + 40;
        BufferedImage map = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        int left = w;
        int top = h;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double d = distance(p[y * w + x], border);
                int score = (int) Math.max(0, Math.min(255, (d - t0) * 255 / (t1 - t0)));
                map.getRaster().setSample(x, y, 0, score);
                if (score >= 128) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        box[0] = right < 0 ? 0 : left;
        box[1] = right < 0 ? 0 : top;
        box[2] = right < 0 ? 0 : right - left + 1;
        box[3] = right < 0 ? 0 : bottom - top + 1;
        return map;
    }

    private static double distance(int rgb, double[] color) {
        double d = 0;
        for (int c = 0; c < 3; c++) {
            double v = ((rgb >> (16 - 8 * c)) & 0xff) - color[c];
            d += v * v;
        }
        return Math.sqrt(d);
    }

    // ---------------------------------------------------------------- colours

    /** Colour names (红, 绿, 白 ...) with their share of the picture, largest first. */
    static Map<String, Double> colourShares(BufferedImage image) {
        BufferedImage small = fit(image, 200, 200);
        int[] p = small.getRGB(0, 0, small.getWidth(), small.getHeight(), null, 0, small.getWidth());
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        float[] hsb = new float[3];
        for (int rgb : p) {
            Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, hsb);
            String name;
            float hue = hsb[0] * 360;
            if (hsb[2] < 0.2f) {
                name = "黑";
            } else if (hsb[1] < 0.15f) {
                name = hsb[2] > 0.8f ? "白" : "灰";
            } else if (hue < 15 || hue >= 345) {
                name = "红";
            } else if (hue < 45) {
                name = "橙";
            } else if (hue < 70) {
                name = "黄";
            } else if (hue < 170) {
                name = "绿";
            } else if (hue < 200) {
                name = "青";
            } else if (hue < 260) {
                name = "蓝";
            } else if (hue < 300) {
                name = "紫";
            } else {
                name = "粉";
            }
            Integer n = counts.get(name);
            counts.put(name, n == null ? 1 : n + 1);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        java.util.Collections.sort(entries, new java.util.Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        Map<String, Double> shares = new LinkedHashMap<String, Double>();
        for (Map.Entry<String, Integer> e : entries) {
            shares.put(e.getKey(), Math.round(e.getValue() * 10000.0 / p.length) / 10000.0);
        }
        return shares;
    }

    // ---------------------------------------------------------------- motion

    /**
     * frames pictures of the motion of type: 1 slow zoom in, 2 pan from left to right, 3 a
     * brightness pulse (other types: type modulo 3). Sides are even, at most maxSide.
     */
    static List<BufferedImage> motion(BufferedImage image, int type, int frames, int maxSide) {
        BufferedImage base = fit(image, maxSide, maxSide);
        int w = base.getWidth() & ~1;
        int h = base.getHeight() & ~1;
        List<BufferedImage> list = new ArrayList<BufferedImage>();
        int kind = ((type - 1) % 3 + 3) % 3;
        for (int i = 0; i < frames; i++) {
            double t = frames == 1 ? 0 : i / (double) (frames - 1);
            if (kind == 0) {
                double s = 1 - 0.25 * t;
                list.add(draw(base, w * (1 - s) / 2, h * (1 - s) / 2, w * s, h * s, w, h));
            } else if (kind == 1) {
                list.add(draw(base, w * 0.2 * t, h * 0.1, w * 0.8, h * 0.8, w, h));
            } else {
                double factor = 1 + 0.3 * Math.sin(2 * Math.PI * t);
                BufferedImage frame = draw(base, 0, 0, w, h, w, h);
                int[] px = frame.getRGB(0, 0, w, h, null, 0, w);
                for (int k = 0; k < px.length; k++) {
                    int v = 0;
                    for (int c = 0; c < 3; c++) {
                        int ch = (int) Math.min(255, ((px[k] >> (16 - 8 * c)) & 0xff) * factor);
                        v |= ch << (16 - 8 * c);
                    }
                    px[k] = v;
                }
                frame.setRGB(0, 0, w, h, px, 0, w);
                list.add(frame);
            }
        }
        return list;
    }

    /** An endlessly looping animated GIF of the frames. */
    static byte[] gif(List<BufferedImage> frames, int delayMillis) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(
                    ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB), param);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("transparentColorIndex", "0");
            control.setAttribute("delayTime", String.valueOf(delayMillis / 10));
            IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
            loop.setAttribute("applicationID", "NETSCAPE");
            loop.setAttribute("authenticationCode", "2.0");
            loop.setUserObject(new byte[]{1, 0, 0});
            child(root, "ApplicationExtensions").appendChild(loop);
            meta.setFromTree(format, root);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage frame : frames) {
                writer.writeToSequence(new IIOImage(frame, null, meta), param);
            }
            writer.endWriteSequence();
            out.close();
            writer.dispose();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equals(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /**
     * An MP4 (ISO base media file) with one video track whose samples are the frames as JPEG
     * (sample entry 'jpeg', Motion JPEG), fps frames a second. All frames share one size.
     */
    static byte[] mp4(List<BufferedImage> frames, int fps) throws IOException {
        int w = frames.get(0).getWidth();
        int h = frames.get(0).getHeight();
        List<byte[]> samples = new ArrayList<byte[]>();
        for (BufferedImage frame : frames) {
            samples.add(encode(frame, "jpg"));
        }
        int delta = 100;
        int timescale = fps * delta;
        int duration = delta * samples.size();
        byte[] ftyp = box("ftyp", concat(ascii("isom"), int32(512), ascii("isomiso2mp41")));
        ByteArrayOutputStream mdatData = new ByteArrayOutputStream();
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] sample : samples) {
            mdatData.write(sample);
            sizes.write(int32(sample.length));
        }
        byte[] mdat = box("mdat", mdatData.toByteArray());
        int firstSample = ftyp.length + 8;
        byte[] matrix = concat(int32(0x10000), int32(0), int32(0), int32(0), int32(0x10000), int32(0),
                int32(0), int32(0), int32(0x40000000));
        byte[] mvhd = fullBox("mvhd", 0, concat(int32(0), int32(0), int32(timescale), int32(duration),
                int32(0x10000), int16(0x100), new byte[10], matrix, new byte[24], int32(2)));
        byte[] tkhd = fullBox("tkhd", 3, concat(int32(0), int32(0), int32(1), int32(0), int32(duration),
                new byte[8], int16(0), int16(0), int16(0), int16(0), matrix, int32(w << 16), int32(h << 16)));
        byte[] mdhd = fullBox("mdhd", 0, concat(int32(0), int32(0), int32(timescale), int32(duration),
                int16(0x55c4), int16(0)));
        byte[] hdlr = fullBox("hdlr", 0, concat(int32(0), ascii("vide"), new byte[12], ascii("VideoHandler"),
                new byte[1]));
        byte[] vmhd = fullBox("vmhd", 1, new byte[8]);
        byte[] dinf = box("dinf", fullBox("dref", 0, concat(int32(1), fullBox("url ", 1, new byte[0]))));
        byte[] compressor = new byte[32];
        byte[] name = ascii("Photo - JPEG");
        compressor[0] = (byte) name.length;
        System.arraycopy(name, 0, compressor, 1, name.length);
        byte[] jpeg = box("jpeg", concat(new byte[6], int16(1), int16(0), int16(0), new byte[12], int16(w), int16(h),
                int32(0x480000), int32(0x480000), int32(0), int16(1), compressor, int16(0x18), int16(0xffff)));
        byte[] stbl = box("stbl", concat(
                fullBox("stsd", 0, concat(int32(1), jpeg)),
                fullBox("stts", 0, concat(int32(1), int32(samples.size()), int32(delta))),
                fullBox("stsc", 0, concat(int32(1), int32(1), int32(samples.size()), int32(1))),
                fullBox("stsz", 0, concat(int32(0), int32(samples.size()), sizes.toByteArray())),
                fullBox("stco", 0, concat(int32(1), int32(firstSample)))));
        byte[] minf = box("minf", concat(vmhd, dinf, stbl));
        byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, minf))));
        byte[] moov = box("moov", concat(mvhd, trak));
        return concat(ftyp, mdat, moov);
    }

    private static byte[] box(String type, byte[] payload) {
        return concat(int32(payload.length + 8), ascii(type), payload);
    }

    private static byte[] fullBox(String type, int flags, byte[] payload) {
        return box(type, concat(int32(flags & 0xffffff), payload));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] int16(int v) {
        return new byte[]{(byte) (v >>> 8), (byte) v};
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandInServer.UTF8);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        try {
            for (byte[] part : parts) {
                data.write(part);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- generated pictures

    /**
     * A width x height picture with the text centred (the fallback when the fonts here cannot
     * draw it), on a transparent (PNG) or white background.
     */
    static BufferedImage label(String text, String fallback, int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, height * 3 / 5);
        String shown = font.canDisplayUpTo(text) == -1 ? text : fallback;
        while (g.getFontMetrics(font).stringWidth(shown) > width * 0.95 && font.getSize() > 6) {
            font = font.deriveFont((float) font.getSize() - 1);
        }
        g.setFont(font);
        g.setColor(color);
        int x = (width - g.getFontMetrics().stringWidth(shown)) / 2;
        int y = (height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent();
        g.drawString(shown, x, y);
        g.dispose();
        return image;
    }

    /** A square two-colour code drawn from the bits of the text's SHA-256 (not a scannable QR code). */
    static BufferedImage code(String text, int cells, int cellSize) {
        String bits = Backend.digest("SHA-256", text.getBytes(StandInServer.UTF8));
        BufferedImage image = new BufferedImage(cells * cellSize, cells * cellSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < cells * cells; i++) {
            int nibble = Character.digit(bits.charAt(i % bits.length()), 16);
            boolean corner = (i / cells < 3 || i / cells >= cells - 3) && (i % cells < 3 || i % cells >= cells - 3);
            if (corner || ((nibble >> (i % 4)) & 1) == 1) {
                g.fillRect((i % cells) * cellSize, (i / cells) * cellSize, cellSize, cellSize);
            }
        }
        g.dispose();
        return image;
    }
}
