/*
 * Part of the stand-in server (StandInServer): the app's web site site.example / www.site.example,
 * generated pages (EULA, privacy, help, member benefits, recognition details) and the pictures
 * the system parameters point at (watermark, share picture, motion previews).
 */
package com.obvetro.scanner.stub;

import com.obvetro.scanner.stub.StandInServer.Request;
import com.obvetro.scanner.stub.StandInServer.Response;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

final class SitePages {

    private static final String APP = "扫描王";

    private SitePages() {
    }

    /** The page or picture at the request path; 404 for any other path. */
    static Response page(Request r) {
        String path = r.rest("/").replace("scanner_v/", "").replace("//", "/");
        if (path.startsWith("scanner_EULA")) {
            return document(path.contains("zhcn"), "用户协议", "End User License Agreement",
                    new String[]{"本协议是您与" + APP + "之间关于使用本软件的约定。",
                            "本软件按现状提供；会员服务在付款成功后开通，到期自动失效。",
                            "您上传到云端的文件仅用于同步与恢复，您可随时永久删除。"},
                    new String[]{"This agreement governs your use of " + "the Scanner app.",
                            "The app is provided as is; membership starts after a successful payment and ends at its expiry date.",
                            "Files you upload are used only for sync and recovery; you may delete them for good at any time."});
        }
        if (path.startsWith("scanner_privacy")) {
            return document(path.contains("zhcn"), "隐私政策", "Privacy Policy",
                    new String[]{APP + "仅收集提供服务所需的设备信息（设备型号、系统版本、渠道）。",
                            "识别、翻译等功能会将您选择的图片或文字发送到服务端处理，处理后不保留。",
                            "绑定手机号仅用于登录与找回账号。"},
                    new String[]{"The app collects only the device data the service needs (model, OS version, channel).",
                            "Recognition and translation send the picture or text you choose to the server; it is not kept.",
                            "A bound phone number is used only to log in and recover the account."});
        }
        if (path.contains("help/")) {
            boolean tc = path.contains("/tc/");
            return document(tc || path.contains("/cn/"), tc ? "使用幫助" : "使用帮助", "Help",
                    new String[]{"拍摄：对准文档拍照，自动识别边框并裁剪。", "文字识别：在结果页选择识别，可复制、翻译或朗读。",
                            "云同步：在设置中打开自动同步，文件会上传到云端；删除的文件可在回收站恢复。"},
                    new String[]{"Scan: point at a document; edges are found and cropped.",
                            "Text recognition: pick OCR on the result page; copy, translate or read it aloud.",
                            "Cloud sync: switch on auto sync in settings; deleted files can be recovered from the recycle bin."});
        }
        if (path.startsWith("member/benefits_")) {
            return benefits(!path.contains("_en"));
        }
        if (path.startsWith("baike/")) {
            String name = path.substring("baike/".length());
            return document(true, name, name, new String[]{"“" + name + "”：由识别服务根据图片的主要颜色得出的描述。"},
                    new String[0]);
        }
        if (path.equals("watermark/code.png")) {
            return png(Pictures.code("http://site.example/", 25, 8));
        }
        if (path.startsWith("watermark/text_")) {
            String lang = path.substring("watermark/text_".length()).replace(".png", "");
            String text = lang.equals("en") ? "Scanned with Scanner" : lang.equals("zh_Hant") ? "由掃描王掃描" : "由扫描王扫描";
            return png(Pictures.label(text, "Scanned with Scanner", 480, 60, new Color(0x99, 0x99, 0x99)));
        }
        if (path.equals("share.png")) {
            BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x2b, 0x7c, 0xe9));
            g.fillRect(0, 0, 300, 300);
            g.drawImage(Pictures.label(APP, "Scanner", 280, 90, Color.WHITE), 10, 105, null);
            g.dispose();
            return png(image);
        }
        if (path.startsWith("motion/") && path.endsWith(".gif")) {
            int type = (int) Json.num(path.substring("motion/".length(), path.length() - 4), 1);
            List<BufferedImage> frames = Pictures.motion(sample(), type, 16, 160);
            return new Response(200, "image/gif", Pictures.gif(frames, 100));
        }
        return Response.text(404, "no such page: " + r.path);
    }

    /** The member benefits page: the sell packages of the backend and what membership opens. */
    private static Response benefits(boolean chinese) {
        StringBuilder body = new StringBuilder();
        body.append(chinese ? "<p>开通会员后可使用：文字识别不限次数、老照片修复、图片转视频、证件照、翻译、签名、"
                + "去水印、表格识别、拼图、无广告、超清导出。</p><ul>"
                : "<p>Members get unlimited OCR, photo restore, photo to video, ID photos, translation, signatures, "
                + "no watermark, table recognition, puzzles, no ads and HD export.</p><ul>");
        for (long[] pack : Backend.SELL_PACKAGES) {
            body.append("<li>").append(chinese ? pack[2] + "个月：" + pack[1] + "元"
                    : pack[2] + " month(s): " + pack[1] + " CNY").append("</li>");
        }
        body.append("</ul>");
        return Response.html(html(chinese ? "会员权益" : "Member benefits", body.toString()));
    }

    private static Response document(boolean chinese, String zhTitle, String enTitle, String[] zh, String[] en) {
        String[] paragraphs = chinese || en.length == 0 ? zh : en;
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < paragraphs.length; i++) {
            body.append("<p>").append(i + 1).append(". ").append(escape(paragraphs[i])).append("</p>");
        }
        return Response.html(html(chinese ? zhTitle : enTitle, body.toString()));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Response png(BufferedImage image) {
        return new Response(200, "image/png", Pictures.encode(image, "png"));
    }

    /** The preview picture the motion GIFs animate: a sky, a sun and hills. */
    private static BufferedImage sample() {
        BufferedImage image = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x6f, 0xb1, 0xfc), 0, 180, new Color(0xe8, 0xf4, 0xff)));
        g.fillRect(0, 0, 240, 180);
        g.setColor(new Color(0xff, 0xc9, 0x3c));
        g.fillOval(160, 25, 45, 45);
        g.setColor(new Color(0x3f, 0x9b, 0x4a));
        g.fillOval(-40, 110, 200, 140);
        g.setColor(new Color(0x2e, 0x7d, 0x32));
        g.fillOval(100, 120, 220, 120);
        g.dispose();
        return image;
    }
}
