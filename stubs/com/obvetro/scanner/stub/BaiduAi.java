/*
 * Part of the stand-in server (StandInServer): stand-ins for Baidu AI (aip.baidubce.com: OCR,
 * cards, receipts, image recognition, body segmentation), Baidu Translate (fanyi-api.baidu.com)
 * and the app's own AI service (ocr.example: table OCR, photo restore, photo to video). Text
 * recognition hands on to Debian's tesseract (chi_sim + eng); the other answers are plain
 * stand-ins computed from the request (the picture, its text, its size).
 */
package com.obvetro.scanner.stub;

import com.obvetro.scanner.stub.StandInServer.Request;
import com.obvetro.scanner.stub.StandInServer.Response;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BaiduAi {

    private static final Random RANDOM = new Random();

    /**
     * Card and receipt fields: key, labels printed before the value (| separated), a pattern that
     * finds the value itself, and which match of it to take.
     */
    private static final Map<String, String[][]> FIELDS = new LinkedHashMap<String, String[][]>();

    /** The kinds whose words_result values are {"words": ...} objects (the others are strings). */
    private static final List<String> CARDS = java.util.Arrays.asList("idcard", "passport", "business_license",
            "vehicle_license", "driving_license");

    static {
        FIELDS.put("idcard", new String[][]{{"姓名", "姓名", ""}, {"性别", "性别", "男|女"}, {"民族", "民族", ""},
                {"出生", "出生", "\\d{4}年\\d{1,2}月\\d{1,2}日"}, {"住址", "住址", ""},
                {"公民身份号码", "公民身份号码|身份号码", "\\d{17}[\\dXx]"}});
        FIELDS.put("passport", new String[][]{{"护照号码", "护照号码|护照号|Passport No", "[EGDSP]\\d{8}"},
                {"姓名", "姓名|Name", ""}, {"性别", "性别|Sex", ""}, {"出生日期", "出生日期|Date of birth", ""},
                {"出生地点", "出生地点|Place of birth", ""}, {"签发日期", "签发日期|Date of issue", ""},
                {"签发地点", "签发地点|Place of issue", ""}, {"有效期至", "有效期至|Date of expiry", ""},
                {"国家码", "国家码|Country Code", "CHN"}});
        FIELDS.put("business_license", new String[][]{{"单位名称", "名称", ""}, {"类型", "类型", ""},
                {"法人", "法定代表人|负责人", ""}, {"地址", "住所|营业场所|地址", ""}, {"注册资本", "注册资本", ""},
                {"成立日期", "成立日期", "\\d{4}年\\d{1,2}月\\d{1,2}日"}, {"有效期", "营业期限", ""},
                {"社会信用代码", "统一社会信用代码", "[0-9A-Z]{18}"}, {"经营范围", "经营范围", ""}});
        FIELDS.put("vehicle_license", new String[][]{{"号牌号码", "号牌号码", "[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5,6}"},
                {"车辆类型", "车辆类型", ""}, {"所有人", "所有人", ""}, {"住址", "住址", ""}, {"使用性质", "使用性质", ""},
                {"品牌型号", "品牌型号", ""}, {"车辆识别代号", "车辆识别代号", "[A-HJ-NPR-Z0-9]{17}"},
                {"发动机号码", "发动机号码", ""}, {"注册日期", "注册日期", "\\d{4}-\\d{2}-\\d{2}"},
                {"发证日期", "发证日期", ""}});
        FIELDS.put("driving_license", new String[][]{{"证号", "证号", "\\d{17}[\\dXx]"}, {"姓名", "姓名", ""},
                {"性别", "性别", "男|女"}, {"国籍", "国籍", ""}, {"住址", "住址", ""}, {"出生日期", "出生日期", ""},
                {"初次领证日期", "初次领证日期", ""}, {"准驾车型", "准驾车型", ""}, {"有效期限", "有效期限", ""}});
        FIELDS.put("vat_invoice", new String[][]{{"InvoiceType", "", "[\\u4e00-\\u9fa5]*增值税[\\u4e00-\\u9fa5]*发票"},
                {"InvoiceCode", "发票代码", "\\d{10,12}"}, {"InvoiceNum", "发票号码", "(?<!\\d)\\d{8}(?!\\d)"},
                {"InvoiceDate", "开票日期", "\\d{4}年\\d{1,2}月\\d{1,2}日"}, {"CheckCode", "校验码", ""},
                {"PurchaserName", "购买方名称|购方名称", ""}, {"PurchaserRegisterNum", "纳税人识别号", ""},
                {"SellerName", "销售方名称|销方名称", ""}, {"TotalAmount", "合计", ""}, {"TotalTax", "税额", ""},
                {"AmountInWords", "大写", ""}, {"AmountInFiguers", "小写", "[¥￥]\\s?\\d+(\\.\\d{1,2})?"},
                {"Payee", "收款人", ""}, {"Checker", "复核", ""}, {"NoteDrawer", "开票人", ""}, {"Remarks", "备注", ""}});
        FIELDS.put("invoice", new String[][]{{"InvoiceType", "", "[\\u4e00-\\u9fa5]*发票"},
                {"InvoiceCode", "发票代码", "\\d{10,12}"}, {"InvoiceNum", "发票号码", "(?<!\\d)\\d{8}(?!\\d)"},
                {"InvoiceDate", "开票日期|日期", "\\d{4}[-年]\\d{1,2}[-月]\\d{1,2}日?"},
                {"PurchaserName", "付款方|购买方", ""}, {"SellerName", "收款方|销售方", ""},
                {"AmountInWords", "大写", ""}, {"AmountInFiguers", "小写|合计", "[¥￥]\\s?\\d+(\\.\\d{1,2})?"}});
        FIELDS.put("quota_invoice", new String[][]{{"invoice_code", "发票代码", "\\d{12}"},
                {"invoice_number", "发票号码", "(?<!\\d)\\d{8}(?!\\d)"},
                {"invoice_rate", "金额", "[壹贰叁肆伍陆柒捌玖拾佰仟]+元|\\d+元"}});
        FIELDS.put("train_ticket", new String[][]{{"ticket_num", "", "[A-Z]\\d{6}"},
                {"starting_station", "", "[\\u4e00-\\u9fa5]{2,5}(?=站)"}, {"train_num", "", "(?<![A-Z0-9])[GDCZTKYL]\\d{1,4}"},
                {"destination_station", "", "[\\u4e00-\\u9fa5]{2,5}(?=站)", "2"},
                {"date", "", "\\d{4}年\\d{1,2}月\\d{1,2}日"}, {"ticket_rates", "", "[¥￥]\\s?\\d+(\\.\\d)?元?"},
                {"seat_category", "", "商务座|特等座|一等座|二等座|硬座|软座|硬卧|软卧|无座"}});
        FIELDS.put("taxi_receipt", new String[][]{{"InvoiceCode", "发票代码", "\\d{12}"},
                {"InvoiceNum", "发票号码", "(?<!\\d)\\d{8}(?!\\d)"},
                {"TaxiNum", "车号", "[\\u4e00-\\u9fa5][A-Z][A-Z0-9]{5}"},
                {"Date", "日期", "\\d{4}-\\d{1,2}-\\d{1,2}|\\d{4}年\\d{1,2}月\\d{1,2}日"},
                {"Time", "上车|时间", "\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}"}, {"PricePerkm", "单价", ""},
                {"Distance", "里程", ""}, {"Fare", "金额|实收", "[¥￥]\\s?\\d+\\.\\d{2}"}});
    }

    private BaiduAi() {
    }

    // ---------------------------------------------------------------- aip.baidubce.com

    static Response aip(Request r) throws Exception {
        if (!Backend.baiduTokenValid(String.valueOf(r.query.get("access_token")))) {
            return error(110, "Access token invalid or no longer valid");
        }
        String p = r.path;
        if (p.equals("/api/v1/solution/direct/imagerecognition/combination")) {
            Map<String, Object> body = r.json();
            BufferedImage image = image(Json.str(body, "image"));
            return image == null ? error(216201, "image format error")
                    : recognize(image, Json.list(body.get("scenes")));
        }
        Map<String, String> form = r.form();
        String b64 = form.get("image");
        if (b64 == null || b64.isEmpty()) {
            return error(216200, "empty image");
        }
        byte[] bytes = decodeBase64(b64);
        if (p.equals("/rest/2.0/image-classify/v1/body_seg")) {
            BufferedImage image = bytes == null ? null : Pictures.read(bytes);
            return image == null ? error(216201, "image format error") : bodySegment(image);
        }
        if (!p.startsWith("/rest/2.0/ocr/v1/")) {
            return error(3, "Unsupported openapi method");
        }
        String kind = p.substring("/rest/2.0/ocr/v1/".length());
        if (bytes == null || Pictures.read(bytes) == null) {
            return error(216201, "image format error");
        }
        List<List<String>> paragraphs;
        try {
            // Only language_type ENG changes the tesseract languages here. Every other value,
            // including the other languages the Baidu service accepts such as JAP or KOR, is read
            // as Chinese plus English.
            paragraphs = tesseract(bytes, "ENG".equals(form.get("language_type")) ? "eng" : "chi_sim+eng", false);
        } catch (IOException e) {
            return error(282000, "internal error: " + e.getMessage());
        }
        List<String> lines = new ArrayList<String>();
        for (List<String> paragraph : paragraphs) {
            lines.addAll(paragraph);
        }
        if (kind.equals("general_basic") || kind.equals("handwriting") || kind.equals("receipt")) {
            return textLines(paragraphs, lines, "true".equals(form.get("paragraph")));
        }
        if (lines.isEmpty()) {
            return error(282103, "target recognize error");
        }
        if (kind.equals("bankcard")) {
            return bankCard(lines);
        }
        // The id_card_side parameter is ignored in this stub. The Baidu idcard endpoint requires
        // it and reads back-side fields, such as 签发机关, for the back. Here every card is parsed for
        // front-side fields only.
        String[][] fields = FIELDS.get(kind);
        if (fields == null) {
            return error(3, "Unsupported openapi method");
        }
        Map<String, String> values = fields(fields, lines);
        boolean card = CARDS.contains(kind);
        Map<String, Object> words = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            words.put(e.getKey(), card ? Json.obj("words", e.getValue()) : e.getValue());
        }
        if (kind.equals("idcard")) {
            deriveFromIdNumber(words);
        }
        // The answer holds only log_id and the fields. The Baidu card endpoints add further keys,
        // such as image_status for ID cards, which this stub never sends.
        return Response.json(Json.obj("log_id", logId(), "words_result_num", (long) words.size(), "words_result", words));
    }

    /** words_result lines; with paragraph=true also paragraphs_result (tesseract's blocks). */
    private static Response textLines(List<List<String>> paragraphs, List<String> lines, boolean withParagraphs) {
        List<Object> words = new ArrayList<Object>();
        for (String line : lines) {
            words.add(Json.obj("words", line));
        }
        Map<String, Object> answer = Json.obj("log_id", logId(), "words_result_num", (long) words.size(),
                "words_result", words);
        if (withParagraphs) {
            List<Object> result = new ArrayList<Object>();
            long index = 0;
            for (List<String> paragraph : paragraphs) {
                List<Object> indexes = new ArrayList<Object>();
                for (int i = 0; i < paragraph.size(); i++) {
                    indexes.add(index++);
                }
                result.add(Json.obj("words_result_idx", indexes));
            }
            answer.put("paragraphs_result_num", (long) result.size());
            answer.put("paragraphs_result", result);
        }
        return Response.json(answer);
    }

    /** The value of each field: text after its label (up to the next label), else its pattern's match. */
    private static Map<String, String> fields(String[][] fields, List<String> lines) {
        List<String> allLabels = new ArrayList<String>();
        for (String[] field : fields) {
            for (String label : field[1].split("\\|")) {
                if (!label.isEmpty()) {
                    allLabels.add(label);
                }
            }
        }
        String text = join(lines, "\n");
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String[] field : fields) {
            String value = "";
            for (int i = 0; i < lines.size() && value.isEmpty() && !field[1].isEmpty(); i++) {
                String line = lines.get(i);
                for (String label : field[1].split("\\|")) {
                    int at = line.indexOf(label);
                    if (at < 0) {
                        continue;
                    }
                    int start = at + label.length();
                    int end = line.length();
                    for (String other : allLabels) {
                        int next = line.indexOf(other, start);
                        if (next >= start && next < end && !label.contains(other)) {
                            end = next;
                        }
                    }
                    value = line.substring(start, end).replaceAll("^[\\s:：]+|\\s+$", "");
                    if (value.isEmpty() && end == line.length() && i + 1 < lines.size()) {
                        value = lines.get(i + 1).trim();
                    }
                    break;
                }
            }
            if (value.isEmpty() && !field[2].isEmpty()) {
                Matcher m = Pattern.compile(field[2]).matcher(text);
                int nth = field.length > 3 ? Integer.parseInt(field[3]) : 1;
                for (int n = 0; n < nth && m.find(); n++) {
                    value = n == nth - 1 ? m.group() : value;
                }
            }
            values.put(field[0], value);
        }
        return values;
    }

    /** Birth date and sex from the ID number when the card text did not give them. */
    private static void deriveFromIdNumber(Map<String, Object> words) {
        String id = Json.str(Json.map(words.get("公民身份号码")), "words");
        if (id.length() != 18) {
            return;
        }
        if (Json.str(Json.map(words.get("出生")), "words").isEmpty()) {
            words.put("出生", Json.obj("words", id.substring(6, 14)));
        }
        if (Json.str(Json.map(words.get("性别")), "words").isEmpty()) {
            words.put("性别", Json.obj("words", (id.charAt(16) - '0') % 2 == 1 ? "男" : "女"));
        }
    }

    private static Response bankCard(List<String> lines) {
        String text = join(lines, "\n");
        String number = find("(?<!\\d)\\d{4}\\s?\\d{4}\\s?\\d{4}\\s?\\d{4}(\\s?\\d{1,3})?(?!\\d)", text);
        // The card type comes from words on the card, not from the card number: 2 for credit, 1
        // for debit, otherwise 0. For example, text with both 信用 and 借记 gives 2, because the
        // credit test runs first.
        long type = text.matches("(?s).*(信用|贷记|CREDIT).*") ? 2 : text.matches("(?s).*(借记|储蓄|DEBIT).*") ? 1 : 0;
        return Response.json(Json.obj("log_id", logId(), "result", Json.obj(
                "bank_card_number", number.replaceAll("\\s", " ").trim(),
                "valid_date", find("(?<!\\d)(0[1-9]|1[0-2])/\\d{2}(?!\\d)", text),
                "bank_card_type", type,
                "bank_name", find("[\\u4e00-\\u9fa5]{2,10}银行", text))));
    }

    /**
     * Image recognition stand-in: for each scene, names built from the picture's main colours,
     * with their share of the picture as score.
     */
    private static Response recognize(BufferedImage image, List<Object> scenes) {
        Map<String, Double> colours = Pictures.colourShares(image);
        String top = colours.keySet().iterator().next();
        String size = image.getWidth() + "x" + image.getHeight();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Object s : scenes) {
            String scene = String.valueOf(s);
            Object sceneResult;
            if (scene.equals("red_wine")) {
                sceneResult = Json.obj("wineNameCn", top + "色葡萄酒", "wineNameEn", "Stand-in wine",
                        "color", top + "色", "description", "根据" + size + "图片的主要颜色得出");
            } else if (scene.equals("currency")) {
                sceneResult = Json.obj("currencyName", top + "色纸币", "currencyCode", "XXX",
                        "currencyDenomination", "", "year", "");
            } else if (scene.equals("landmark")) {
                sceneResult = Json.obj("landmark", top + "色建筑");
            } else {
                String noun = scene.equals("animal") ? "动物" : scene.equals("plant") ? "植物"
                        : scene.equals("logo_search") ? "商标" : scene.equals("ingredient") ? "果蔬"
                        : scene.equals("dishs") ? "菜品" : "物体";
                List<Object> items = new ArrayList<Object>();
                for (Map.Entry<String, Double> e : colours.entrySet()) {
                    if (items.size() == 3) {
                        break;
                    }
                    String name = e.getKey() + "色" + noun;
                    items.add(Json.obj("keyword", name, "name", name, "score", e.getValue(), "root", "颜色-" + e.getKey(),
                            "baike_info", Json.obj("baike_url", "http://site.example/baike/" + name,
                                    "description", name + "：图片（" + size + "）中约" + Math.round(e.getValue() * 100)
                                            + "%的区域为" + e.getKey() + "色。")));
                }
                sceneResult = items;
            }
            long count = sceneResult instanceof List ? ((List<?>) sceneResult).size() : 1;
            result.put(scene, Json.obj("result", sceneResult, "result_num", count));
        }
        return Response.json(Json.obj("log_id", logId(), "result", result));
    }

    /** Body segmentation stand-in: the foreground is what differs from the border colour. */
    private static Response bodySegment(BufferedImage image) {
        int[] box = new int[4];
        BufferedImage map = Pictures.scoreMap(image, box);
        if (box[2] == 0 || box[3] == 0) {
            return error(216630, "recognize error: no person found");
        }
        // person_num is always 1 and score is always 0.9, however many people the picture shows.
        // The Baidu endpoint returns the count and scores it detects. The box is the one
        // Pictures.scoreMap wrote into the array.
        return Response.json(Json.obj("log_id", logId(), "person_num", 1L,
                "person_info", java.util.Collections.singletonList(Json.obj("left", (long) box[0], "top", (long) box[1],
                        "width", (long) box[2], "height", (long) box[3], "score", 0.9)),
                "scoremap", Base64.getEncoder().encodeToString(Pictures.encode(map, "png"))));
    }

    // ---------------------------------------------------------------- fanyi-api.baidu.com

    /**
     * Translate stand-in: each line of q comes back marked with the language pair, unchanged
     * otherwise (no dictionary here). The appid and key are hidden in the app's native code
     * (OCVUtil.blur1/blur2, empty here), so only salt and sign are required.
     */
    static Response translate(Request r) {
        Map<String, String> params = new LinkedHashMap<String, String>(r.query);
        params.putAll(r.method.equals("POST") ? r.form() : new LinkedHashMap<String, String>());
        String q = params.get("q");
        String from = params.get("from");
        String to = params.get("to");
        if (q == null || q.isEmpty() || from == null || to == null) {
            return error(54000, "PARAM_FROM_TO_OR_Q_EMPTY");
        }
        // Only the presence of salt and sign is tested, so any non-empty sign passes. Baidu
        // Translate computes the MD5 of appid, q, salt and the secret key and answers 54001 when
        // the sign does not match.
        if (isEmpty(params.get("salt")) || isEmpty(params.get("sign"))) {
            return error(54001, "Invalid Sign");
        }
        if (from.equals("auto")) {
            // Auto detection here knows only two answers: any CJK ideograph in q gives zh,
            // anything else gives en. Baidu detects many more languages, so Japanese kana-only or
            // Korean text comes back as en in this stub.
            from = q.matches("(?s).*[\\u4e00-\\u9fa5].*") ? "zh" : "en";
        }
        List<Object> result = new ArrayList<Object>();
        for (String line : q.split("\n")) {
            if (!line.trim().isEmpty()) {
                result.add(Json.obj("src", line, "dst", "[" + from + "→" + to + "] " + line));
            }
        }
        return Response.json(Json.obj("from", from, "to", to, "trans_result", result));
    }

    // ---------------------------------------------------------------- ocr.example

    /** The app's own AI service: /api/third/getExcel, /api/ai/restore, /api/ai/motion. */
    static Response ocrService(Request r) throws Exception {
        Map<String, Object> body = r.json();
        String data = Json.str(body, "data");
        BufferedImage image = image(data);
        if (r.path.equals("/api/third/getExcel")) {
            return image == null ? Response.json(Json.obj("code", "1", "msg", "image format error")) : table(data);
        }
        boolean restore = r.path.startsWith("/api/ai/restore");
        if (!restore && !r.path.startsWith("/api/ai/motion")) {
            return Response.text(404, "no such endpoint: " + r.path);
        }
        // The token is taken from fixed positions in data, 133 characters from its end. For
        // restore, the plus, slash and equals signs are dropped from it. Data shorter than 133
        // characters fails before substring could throw.
        if (data.length() < 133 || !requestToken(data, restore).equals(Json.str(body, "token"))) {
            return Response.json(Json.obj("resultCode", "-1", "reason", "token error"));
        }
        if (image == null) {
            return Response.json(Json.obj("error_code", 1, "msg", "image format error"));
        }
        if (restore) {
            BufferedImage out = image;
            if (Json.num(body.get("withScratch"), 0) == 1) {
                out = Pictures.median(out);
            }
            if (Json.num(body.get("withRestore"), 0) == 1 || out == image) {
                out = Pictures.contrastStretch(out);
            }
            if (Json.num(body.get("withScale"), 0) == 1) {
                // The scale factor is clamped to 1 to 4, with a default of 2. For a 300x200
                // picture with scaleFactor 9, the factor becomes 4 and the result is 1200x800.
                long factor = Math.max(1, Math.min(4, Json.num(body.get("scaleFactor"), 2)));
                out = Pictures.scale(out, (int) (out.getWidth() * factor), (int) (out.getHeight() * factor));
            }
            return Response.json(Json.obj("error_code", 0, "msg", "ok",
                    "img", Base64.getEncoder().encodeToString(Pictures.encode(out, "jpg"))));
        }
        List<BufferedImage> frames = Pictures.motion(image, (int) Json.num(body.get("video"), 1), 24, 480);
        return Response.json(Json.obj("error_code", 0, "msg", "ok",
                "video", Base64.getEncoder().encodeToString(Pictures.mp4(frames, 12))));
    }

    /** The request token the app derives from its own Base64: 32 characters at length-133. */
    private static String requestToken(String data, boolean stripped) {
        String token = data.substring(data.length() - 133, data.length() - 133 + 32);
        return stripped ? token.replace("+", "").replace("/", "").replace("=", "") : token;
    }

    /** Table OCR: one row per text line, cells split where tesseract kept two or more spaces. */
    private static Response table(String data) throws IOException {
        List<List<String>> paragraphs = tesseract(decodeBase64(data), "chi_sim+eng", true);
        List<Object> body = new ArrayList<Object>();
        long row = 0;
        for (List<String> paragraph : paragraphs) {
            for (String line : paragraph) {
                row++;
                String[] cells = line.trim().split("\\s{2,}|\\t|\\|");
                long column = 0;
                for (String cell : cells) {
                    if (!cell.trim().isEmpty()) {
                        column++;
                        body.add(Json.obj("row", java.util.Collections.singletonList(row),
                                "column", java.util.Collections.singletonList(column), "word", cell.trim()));
                    }
                }
            }
        }
        if (body.isEmpty()) {
            return Response.json(Json.obj("code", "1", "msg", "no TableDetections"));
        }
        Map<String, Object> form = Json.obj("header", new ArrayList<Object>(), "body", body,
                "footer", new ArrayList<Object>());
        List<Object> pages = new ArrayList<Object>();
        pages.add(Json.obj("forms", java.util.Collections.singletonList(form)));
        return Response.json(Json.obj("code", "0", "msg", "ok", "obj", Json.write(pages)));
    }

    // ---------------------------------------------------------------- tesseract

    /**
     * The text tesseract reads in the picture, as paragraphs of non-empty lines. Spaces tesseract
     * puts between Chinese characters are removed; with keepSpaces runs of spaces are kept (for
     * table columns).
     */
    static List<List<String>> tesseract(byte[] picture, String languages, boolean keepSpaces) throws IOException {
        File input = File.createTempFile("stand-in-ocr", ".img");
        try {
            Backend.write(input, picture);
            List<String> command = new ArrayList<String>();
            command.add("tesseract");
            command.add(input.getAbsolutePath());
            command.add("stdout");
            command.add("-l");
            command.add(languages);
            if (keepSpaces) {
                command.add("--psm");
                command.add("6");
                command.add("-c");
                command.add("preserve_interword_spaces=1");
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("OMP_THREAD_LIMIT", "1"); // OpenMP threads only spin on a busy machine
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process process = builder.start();
            String out = new String(StandInServer.readAll(process.getInputStream()), StandInServer.UTF8);
            try {
                // Stdout is read to its end before waiting, so tesseract cannot block on a full
                // pipe. The 120-second limit therefore applies only after its output has closed.
                if (!process.waitFor(120, TimeUnit.SECONDS)) {
                    process.destroy();
                    throw new IOException("tesseract timed out");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (process.exitValue() != 0) {
                throw new IOException("tesseract exit " + process.exitValue());
            }
            List<List<String>> paragraphs = new ArrayList<List<String>>();
            List<String> current = new ArrayList<String>();
            for (String raw : out.replace("\f", "").split("\n")) {
                String line = raw.replaceAll("(?<=[\\u3000-\\u303f\\u4e00-\\u9fa5\\uff00-\\uffef])\\s+"
                        + "(?=[\\u3000-\\u303f\\u4e00-\\u9fa5\\uff00-\\uffef])", "");
                line = keepSpaces ? line.replaceAll("\\s+$", "") : line.trim().replaceAll("\\s+", " ");
                if (line.trim().isEmpty()) {
                    if (!current.isEmpty()) {
                        paragraphs.add(current);
                        current = new ArrayList<String>();
                    }
                } else {
                    current.add(line);
                }
            }
            if (!current.isEmpty()) {
                paragraphs.add(current);
            }
            return paragraphs;
        } finally {
            input.delete();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static BufferedImage image(String base64) {
        byte[] bytes = decodeBase64(base64);
        return bytes == null ? null : Pictures.read(bytes);
    }

    private static byte[] decodeBase64(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group() : "";
    }

    private static String join(List<String> lines, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(line);
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static long logId() {
        // Math.abs after the remainder keeps log_id between 0 and 9999999999999999. The remainder
        // alone can be negative.
        return Math.abs(RANDOM.nextLong() % 10000000000000000L);
    }

    private static Response error(int code, String message) {
        return Response.json(Json.obj("error_code", (long) code, "error_msg", message, "log_id", logId()));
    }
}
