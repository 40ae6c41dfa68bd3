/*
 * Robolectric tests for the recognition screens reached from BDCropActivity: OCR with a language
 * choice, translation and language search, reading aloud, bank card, receipt, object and table
 * recognition, rotation and manual cut. Each test draws a page bitmap and stores it as a
 * ScanDatabase row with origin and crop files. It opens the crop screen in one mode, then follows
 * each started intent by building the next activity from it. Work on the app's threads is observed
 * through await, which advances the main looper while polling a condition. Results are checked on
 * screen and by rereading the row, and StandInServer supplies the account and system parameters
 * before every test.
 */
package com.obvetro.scanner;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.content.pm.PackageInfo;
import android.media.ExifInterface;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.host.LaunchScreen;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.ui.AgreementActivity;
import com.obvetro.scanner.ui.BDCardActivity;
import com.obvetro.scanner.ui.BDCropActivity;
import com.obvetro.scanner.ui.BDCutActivity;
import com.obvetro.scanner.ui.BDExcelActivity;
import com.obvetro.scanner.ui.BDReceiptActivity;
import com.obvetro.scanner.ui.BDRecognizeActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.OcrResultActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.util.TtsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 61-71: crop before recognition, OCR, translate, read aloud, tables, cards, receipts, objects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RecognitionTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
        // the JVM's first TLS connection takes longer than the app's 1 s account and sys-params waits
        new java.net.URL("https://cloud.example/api/sys-params/clients").openStream().close();
    }

    /** The operator's free uses back at the stand-in data's 0, after a test that gave some. */
    @After
    public void noFreeUses() throws Exception {
        StandInServer.setSysParam("ADR_OCR_TRIAL_TIMES_PER_MONTH", "0");
    }

    /** As after the app's start: the account and the system parameters are loaded (a first fetch may outlast the app's 1 s wait). */
    @Before
    public void accountAndParams() throws Exception {
        com.obvetro.scanner.host.FreshInstall.reset();
        // Both loads are started first and awaited together; the wait passes only when both loaded
        // flags are true.
        CloudApi.getInstance().loadSysParams(new ArrayList<String>(), false);
        CloudApi.getInstance().loadAccount(new ArrayList<String>(), false);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppPrefs.getInstance().getBoolean("KEY_BOL_SYS_LOADED")
                        && AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED");
            }
        });
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A page whose lines are drawn in black on white, stored as the app stores an import; returns its id. */
    private static int page(String... lines) throws Exception {
        // The height grows 110 px per line plus 140 px of margin, so two lines give a 1000×360
        // bitmap.
        Bitmap b = Bitmap.createBitmap(1000, 140 + 110 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(64);
        p.setTypeface(Typeface.DEFAULT);
        for (int i = 0; i < lines.length; i++) {
            String[] cells = lines[i].split("\t"); // a tab starts the next table column
            for (int k = 0; k < cells.length; k++) {
                // Each cell's baseline is 130 + 110 × line and its left edge 60 + 520 × column, so
                // "Apple\t3" as the second line draws "Apple" at (60, 240) and "3" at (580, 240).
                c.drawText(cells[k], 60 + 520 * k, 130 + 110 * i, p);
            }
        }
        // Names from nanoTime keep the pages made in one test from overwriting each other.
        File f = new File(FileUtil.getDir(".handle"), System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // The same JPEG is copied under the same name into .origin, so the row's origin and crop
        // files start with identical content.
        File origin = new File(FileUtil.getDir(".origin"), f.getName());
        java.nio.file.Files.copy(f.toPath(), origin.toPath());
        ScanProcess sp = new ScanProcess();
        sp.originPath = origin.getAbsolutePath();
        // The JPEG just written becomes the row's crop, passed with 0 as setCrop's second
        // argument.
        sp.setCrop(f.getAbsolutePath(), 0);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        db.insert(sp);
        db.close();
        // The id read after insert is what crop, row and the intents use to find this row again.
        return sp.id;
    }

    /**
     * Each read opens its own database, so assertions see what the app stored rather than an
     * earlier ScanProcess object held by the test.
     */
    private static ScanProcess row(int id) {
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        ScanProcess sp = db.getProcess(id);
        db.close();
        return sp;
    }

    /** Runs the main looper (letting the app's threads work) until the condition holds. */
    private static <T> T await(Callable<T> value) throws Exception {
        // Each pass advances the main looper clock by 100 ms, then sleeps 50 ms of real time for
        // background threads; 600 passes give about 30 s of real waiting before the timeout.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = value.call();
            // Both null and Boolean.FALSE mean "not yet"; any other value, such as a started
            // Intent or a Dialog, ends the wait and is returned.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static Intent awaitStarted(final Activity a) throws Exception {
        return await(new Callable<Intent>() {
            public Intent call() {
                // getNextStartedActivity takes the recorded intent off the queue, so a later wait
                // needs a new start.
                return shadowOf(a).getNextStartedActivity();
            }
        });
    }

    private static Dialog awaitDialog(final Dialog other) throws Exception {
        return await(new Callable<Dialog>() {
            public Dialog call() {
                Dialog d = LaunchScreen.shownDialog();
                // With other set, a dialog still showing from an earlier step is ignored until a
                // different one appears; with null, any shown dialog is returned.
                return d != other ? d : null;
            }
        });
    }

    private static Activity crop(int id, String mode, String kindKey, String kind) {
        Intent in = new Intent(app(), BDCropActivity.class).putExtra("EXTRA_INT_SCANPROCESS_ID", id)
                .putExtra("EXTRA_ENUM_TYPE", mode);
        if (kindKey != null) {
            in.putExtra(kindKey, kind);
        }
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helper returns.
        return Robolectric.buildActivity(BDCropActivity.class, in).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <A extends Activity> A open(Intent intent) throws Exception {
        // The activity class comes from the intent's component; the cast is unchecked, so a wrong
        // target type fails only where the result is used.
        Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    /** The user becomes a member (the test's own grant) and the app reloads the account as on its next start. */
    private static void member() throws Exception {
        // The grant runs on the server for the current user id. The flag is cleared before
        // loading, so the wait below sees this load and not the one done in @Before.
        StandInServer.grantMembership(AppPrefs.getInstance().getString("KEY_STR_USERID"), 30);
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
        CloudApi.getInstance().loadAccount(new ArrayList<String>(), false);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED");
            }
        });
    }

    /** The stored page with this OCR text, shown in OcrResultActivity as BDCrop opens it; the "again?" question kept. */
    private static OcrResultActivity ocrResultWith(String ocr) throws Exception {
        int id = page("Hello Scanner");
        ScanProcess sp = row(id);
        // The OCR text is saved to the row before the result screen opens, so that screen starts
        // with stored text.
        sp.setOcr(ocr, "ENG");
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        db.saveOcr(sp);
        db.close();
        Intent in = new Intent(app(), OcrResultActivity.class).putExtra("EXTRA_STR_PATH", sp.cropPath)
                .putExtra("EXTRA_INT_ID", id);
        OcrResultActivity a = Robolectric.buildActivity(OcrResultActivity.class, in).setup().get();
        // Clicking btn_ok answers the first dialog the result screen shows, leaving the stored
        // text on screen.
        awaitDialog(null).findViewById(R.id.btn_ok).performClick();
        return a;
    }

    private static String awaitText(final Activity a, final int id) throws Exception {
        return await(new Callable<String>() {
            public String call() {
                String t = text(a, id);
                // An empty field maps to null, so await keeps polling until the app fills it.
                return t.isEmpty() ? null : t;
            }
        });
    }

    @Test
    public void ocrCropsThePageRecognisesItsTextAndSavesOnBack() throws Exception {
        // The operator value is raised to 3 and the loaded flag cleared, so the app's parameters
        // count as not yet loaded when the crop screen reads them; noFreeUses sets the value back
        // to 0.
        StandInServer.setSysParam("ADR_OCR_TRIAL_TIMES_PER_MONTH", "3");
        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
        final int id = page("Hello Scanner", "Recognise 2026");
        final Activity crop = crop(id, BDCropActivity.Mode.OCR.name(), null, null);
        // a new user has the month's 3 free recognitions where the operator gives them
        assertEquals("3", await(new Callable<String>() {
            public String call() {
                String s = text(crop, R.id.tv_ocrCount);
                // The count is taken only once its view is visible, so a hidden default value
                // cannot pass the check.
                return crop.findViewById(R.id.tv_ocrCount).getVisibility() == View.VISIBLE ? s : null;
            }
        }));
        crop.findViewById(R.id.ll_ocr).performClick();
        Intent toOcr = awaitStarted(crop);
        assertEquals(OcrResultActivity.class.getName(), toOcr.getComponent().getClassName());
        String cropPath = toOcr.getStringExtra("EXTRA_STR_PATH");
        // The crop handed on must be an existing file inside the .ocrCrop folder.
        assertTrue(cropPath, new File(cropPath).isFile() && cropPath.contains("/.ocrCrop/"));

        final OcrResultActivity ocr = open(toOcr);
        // the language list opens by itself; English, then OK
        Dialog languages = awaitDialog(null);
        ListView list = languages.findViewById(R.id.lv_menu);
        // Clicks the row at index 2; the preference check below expects this choice stored as ENG.
        list.performItemClick(null, 2, 2);
        languages.findViewById(R.id.tv_ok).performClick();
        final EditText content = ocr.findViewById(R.id.et_content);
        String recognised = await(new Callable<String>() {
            public String call() {
                return content.getText().length() > 0 ? content.getText().toString() : null;
            }
        });
        assertTrue(recognised, recognised.contains("Hello Scanner") && recognised.contains("2026"));
        // The recognised text is already saved to the row before any edit.
        assertEquals(recognised, row(id).getOcrText());
        assertEquals("ENG", AppPrefs.getInstance().getString("KEY_STR_LANGUAGE"));
        // One recognition has been counted against the month's free uses.
        assertEquals(1, AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT"));

        // an edit is saved when the user leaves and confirms
        content.setText(recognised + "edited");
        ocr.onBackPressed();
        // Passing the language dialog makes the wait skip it and return the confirmation shown on
        // back.
        awaitDialog(languages).findViewById(R.id.btn_ok).performClick();
        assertEquals(recognised + "edited", row(id).getOcrText());
        assertTrue(ocr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ocr).getResultCode());
        // the crop screen takes the result and closes with handleOver
        shadowOf(crop).receiveResult(toOcr, Activity.RESULT_OK, shadowOf(ocr).getResultIntent());
        assertTrue(crop.isFinishing());
        assertTrue(shadowOf(crop).getResultIntent().getBooleanExtra("handleOver", false));
    }

    @Test
    public void translationIsShownSavedAndReadBackFromItsOwnField() throws Exception {
        OcrResultActivity ocr = ocrResultWith("Good morning");
        ocr.findViewById(R.id.rl_translate).performClick();
        // The translate screen is started for a result, so it is read from the for-result queue.
        Intent toTranslate = shadowOf(ocr).getNextStartedActivityForResult().intent;
        assertEquals("Good morning", toTranslate.getStringExtra("toTranslate"));
        final Activity translate = open(toTranslate);
        assertEquals("[en→en] Good morning", awaitText(translate, R.id.et_to));
        // The row id comes from the ScanProcess serialised into the intent, and the translation is
        // expected in that row's uploadTag.
        ScanProcess saved = row(((ScanProcess) toTranslate.getSerializableExtra("scanProcess")).id);
        assertEquals("[en→en] Good morning", saved.uploadTag);

        // another target language from the list dialog translates again
        translate.findViewById(R.id.tv_to).performClick();
        Dialog list = awaitDialog(null);
        final ListView lv = list.findViewById(R.id.lv_menu);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
            }
        });
        // Rows are matched by their tv_code text rather than by position, so the click lands on
        // the zh row whatever the list order.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View item = lv.getAdapter().getView(i, null, lv);
            if ("zh".equals(((TextView) item.findViewById(R.id.tv_code)).getText().toString())) {
                lv.performItemClick(item, i, i);
            }
        }
        assertEquals("[en→zh] Good morning", await(new Callable<String>() {
            public String call() {
                String t = text(translate, R.id.et_to);
                // Polled until the shown text mentions the new target code, because the earlier
                // translation stays in the field meanwhile.
                return t.contains("zh") ? t : null;
            }
        }));
        // leaving without edits asks nothing; an edit is saved into the translation, not into remark
        ((EditText) translate.findViewById(R.id.et_to)).setText("早上好");
        translate.onBackPressed();
        awaitDialog(list).findViewById(R.id.btn_ok).performClick();
        assertTrue(translate.isFinishing());
        assertEquals("早上好", row(saved.id).uploadTag);
        assertEquals(null, row(saved.id).remark);
    }

    @Test
    public void languageSearchFindsByNameAndItsHitTranslatesAgain() throws Exception {
        OcrResultActivity ocr = ocrResultWith("Good morning");
        ocr.findViewById(R.id.rl_translate).performClick();
        final Activity translate = open(shadowOf(ocr).getNextStartedActivityForResult().intent);
        awaitText(translate, R.id.et_to);
        translate.findViewById(R.id.tv_to).performClick();
        Dialog list = awaitDialog(null);
        list.findViewById(R.id.tv_title).performClick();
        final Activity search = open(shadowOf(translate).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.et_search)).setText(translate.getString(R.string.translate_jp));
        final ListView hits = search.findViewById(R.id.lv_searchResult);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hits.getAdapter() != null && hits.getAdapter().getCount() == 1;
            }
        });
        // a later search fills its own rows: the row on screen keeps its whole-name highlight until the list is replaced
        ((EditText) search.findViewById(R.id.et_search)).setText("日");
        // Joins every thread whose class name ends in SearchThread, so the second search has
        // finished before the row is read.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("SearchThread")) {
                t.join();
            }
        }
        Spanned shown = (Spanned) ((TextView) hits.getAdapter().getView(0, null, hits).findViewById(R.id.tv_name)).getText();
        ForegroundColorSpan hit = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        // A span length of 2 shows that the row on screen still carries the highlight from the
        // first search.
        assertEquals(2, shown.getSpanEnd(hit) - shown.getSpanStart(hit));
        // Clicking the hit closes the search screen and translates again into jp, as the polled
        // text below shows.
        hits.getAdapter().getView(0, null, hits).performClick();
        assertTrue(search.isFinishing());
        assertEquals("[en→jp] Good morning", await(new Callable<String>() {
            public String call() {
                String t = text(translate, R.id.et_to);
                return t.contains("jp") ? t : null;
            }
        }));
    }

    @Test
    public void readAloudSpeaksTheTextThroughTheEngine() throws Exception {
        // A package with the engine's name is installed and English is marked available, so
        // read-aloud finds an engine and a usable language.
        PackageInfo tts = new PackageInfo();
        tts.packageName = "com.google.android.tts";
        shadowOf(app().getPackageManager()).installPackage(tts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        final OcrResultActivity ocr = ocrResultWith("Hello there. Second part");
        ocr.findViewById(R.id.rl_read).performClick(); // the engine starts; it reports ready
        // The init listener is called by hand with SUCCESS, making the engine ready before the
        // second click speaks.
        shadowOf(TtsManager.InstanceHolder.INSTANCE.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ocr.findViewById(R.id.rl_read).performClick();
        final TextToSpeech engine = TtsManager.InstanceHolder.INSTANCE.tts;
        // segment by segment: the next one is spoken when the engine is done with the last
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(engine).getSpokenTextList().size() == 2;
            }
        });
        // "Hello there. Second part" is split at the period: the first segment is "Hello there",
        // and the second keeps its leading space, " Second part".
        assertEquals(" Second part", shadowOf(engine).getLastSpokenText());
        assertEquals("Hello there", shadowOf(engine).getSpokenTextList().get(0));
        // Once both segments are spoken, the button label is back to ocrresult_read.
        assertEquals(ocr.getString(R.string.ocrresult_read), text(ocr, R.id.tv_read));
    }

    @Test
    public void cardNeedsMembershipThenRecognisesTheBankCard() throws Exception {
        int id = page("BANK OF STANDIN", "6222 0212 3456 7890", "VALID THRU 12/28", "DEBIT");
        // For a non-member, the first crop screen sends the user to MemberActivity instead of
        // recognising.
        Activity gate = crop(id, BDCropActivity.Mode.CARD.name(), BDCardActivity.enumTypeExtraKey, "BankCard");
        gate.findViewById(R.id.ll_ocr).performClick();
        Intent offer = awaitStarted(gate);
        assertEquals(MemberActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("CARDRECOGNITION", offer.getStringExtra("EXTRA_STRING_ORDER_FROM"));

        member();
        // After membership is granted, a new crop screen is built for the same page.
        Activity crop = crop(id, BDCropActivity.Mode.CARD.name(), BDCardActivity.enumTypeExtraKey, "BankCard");
        crop.findViewById(R.id.ll_ocr).performClick();
        Intent toCard = awaitStarted(crop);
        assertEquals(BDCardActivity.class.getName(), toCard.getComponent().getClassName());
        Activity card = open(toCard);
        String result = awaitText(card, R.id.et_content);
        // The card result must contain the three labelled fields for number, expiry and card type,
        // read from the drawn lines.
        assertTrue(result, result.contains("银行卡卡号：6222 0212 3456 7890") && result.contains("有效期：12/28")
                && result.contains("银行卡类型：借记卡"));
        // The card text is stored in the row's extension field.
        assertEquals(result, row(id).extension);
        // a fresh result is not an edit: back closes at once with RESULT_OK
        card.onBackPressed();
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
    }

    @Test
    public void receiptTextIsKeptInTheReceiptField() throws Exception {
        member();
        int id = page("STANDIN MARKET", "MILK 3.50", "TOTAL 3.50");
        Activity crop = crop(id, BDCropActivity.Mode.RECEIPT.name(), BDReceiptActivity.extraEnumType, "Receipt");
        crop.findViewById(R.id.ll_ocr).performClick();
        Activity receipt = open(awaitStarted(crop));
        String result = awaitText(receipt, R.id.et_content);
        assertTrue(result, result.contains("MILK 3.50") && result.contains("TOTAL 3.50"));
        // Receipt text goes to thumbnailUrl, while extension, which the card flow fills, stays
        // null.
        assertEquals(result, row(id).thumbnailUrl);
        receipt.onBackPressed();
        assertTrue(receipt.isFinishing());
        assertEquals(null, row(id).extension);
    }

    @Test
    public void objectRecognitionListsResultsAndOpensTheirPage() throws Exception {
        member();
        int id = page("a red and white picture");
        Activity crop = crop(id, BDCropActivity.Mode.OBJECT.name(), BDRecognizeActivity.EXTRA_ENUM_TYPE, "ALL");
        crop.findViewById(R.id.ll_ocr).performClick();
        Activity objects = open(awaitStarted(crop));
        final RecyclerView rcv = objects.findViewById(R.id.rcv);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is measured and laid out at 1080×1920 on every poll, because without a
                // layout pass no view holders are created.
                rcv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                rcv.layout(0, 0, 1080, 1920);
                return rcv.getAdapter().getItemCount() > 1 && rcv.findViewHolderForAdapterPosition(1) != null;
            }
        });
        // Position 1 is the result row checked here; its name must also appear in the row's tag.
        View first = rcv.findViewHolderForAdapterPosition(1).itemView;
        String name = ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
        assertTrue(name, name.startsWith("白色"));
        assertTrue(row(id).tag.contains(name));
        // The row's cloudPath must name a file ending in .regObj.
        assertTrue(new File(row(id).cloudPath).getName().endsWith(".regObj"));
        first.findViewById(R.id.tv_more).performClick();
        Intent page = shadowOf(objects).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), page.getComponent().getClassName());
        // The more link opens AgreementActivity with type 4 and a url that includes the result's
        // name.
        assertEquals(4, page.getIntExtra("type", 0));
        assertTrue(page.getStringExtra("url").contains(name));
    }

    @Test
    public void tableIsRecognisedEditedAndExportedAsXls() throws Exception {
        member();
        // Tabs split each line into two columns, giving a table of three rows by two columns.
        int id = page("Fruit\tCount", "Apple\t3", "Pear\t5");
        Activity crop = crop(id, BDCropActivity.Mode.TABLE.name(), null, null);
        crop.findViewById(R.id.ll_ocr).performClick();
        final Activity excel = open(awaitStarted(crop));
        final RecyclerView form = excel.findViewById(R.id.rv_form);
        // Only attached child cells are scanned, so the wait also covers the list laying out the
        // Apple cell.
        View apple = await(new Callable<View>() {
            public View call() {
                for (int i = 0; i < form.getChildCount(); i++) {
                    View cell = form.getChildAt(i);
                    if (((TextView) cell.findViewById(R.id.tv_txt)).getText().toString().contains("Apple")) {
                        return cell;
                    }
                }
                return null;
            }
        });
        // The recognised table is stored in the row's sourceUrl.
        assertTrue(row(id).sourceUrl.contains("Pear"));
        // A long click on the cell opens the input dialog for its text.
        apple.performLongClick();
        Dialog input = awaitDialog(null);
        ((EditText) input.findViewById(R.id.et_input)).setText("Plum");
        input.findViewById(R.id.tv_ok).performClick();
        // the edit is saved with the table when the user leaves
        excel.onBackPressed();
        // The wait skips the input dialog and clicks OK on the confirmation shown when leaving.
        awaitDialog(input).findViewById(R.id.btn_ok).performClick();
        String saved = row(id).sourceUrl;
        assertTrue(saved, saved.contains("Plum") && !saved.contains("Apple"));

        // export: an .xls with the cells, shared through a chooser
        Activity again = open(new Intent(app(), BDExcelActivity.class).putExtra("EXTRA_STR_PATH", row(id).cropPath)
                .putExtra("EXTRA_INT_ID", id));
        awaitDialog(null).findViewById(R.id.btn_ok).performClick(); // keep the stored table
        again.findViewById(R.id.ll_menu).performClick();
        Intent chooser = awaitStarted(again);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // If several .xls files exist, the last one in listing order is taken.
        File[] xls = FileUtil.getDir(".excel").listFiles();
        File file = null;
        for (File f : xls) {
            if (f.getName().endsWith(".xls")) {
                file = f;
            }
        }
        assertNotNull(file);
        // Cells are read from sheet 0 row by row, each followed by '|', so a row of Plum and 3
        // reads "Plum|3|".
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(file).getSheet(0);
        StringBuilder cells = new StringBuilder();
        for (int r = 0; r < sheet.getRows(); r++) {
            for (int c = 0; c < sheet.getColumns(); c++) {
                cells.append(sheet.getCell(c, r).getContents()).append('|');
            }
        }
        assertTrue(cells.toString(), cells.toString().contains("Plum|") && cells.toString().contains("Pear|"));
    }

    @Test
    public void rotateTurnsTheStoredPicturesAndAsksForARefresh() throws Exception {
        final int id = page("Turn me");
        final Activity crop = crop(id, BDCropActivity.Mode.OCR.name(), null, null);
        // Rotation is recorded as EXIF orientation; the wait needs both the origin and the crop
        // tagged ROTATE_270.
        crop.findViewById(R.id.ll_rotate).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // the files are turned one after the other: the crop is the later one
                return new ExifInterface(row(id).originPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                        == ExifInterface.ORIENTATION_ROTATE_270
                        && new ExifInterface(row(id).cropPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                        == ExifInterface.ORIENTATION_ROTATE_270;
            }
        });
        // Back from the crop screen reports needRefresh in its result.
        crop.findViewById(R.id.ll_back).performClick();
        assertTrue(shadowOf(crop).getResultIntent().getBooleanExtra("needRefresh", false));
    }

    @Test
    public void withoutAnEngineReadAloudDownloadsAndInstallsGoogleTts() throws Exception {
        // the download server holds a package named com.google.android.tts (built here by aapt)
        File apk = new File(new File(System.getProperty("stub.data", "target/stub-data"), "downloads"),
                "GoogleTextToSpeech.apk");
        apk.getParentFile().mkdirs();
        File manifest = new File(java.nio.file.Files.createTempDirectory("tts").toFile(), "AndroidManifest.xml");
        FileOutputStream m = new FileOutputStream(manifest);
        m.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                + "package=\"com.google.android.tts\"><application/></manifest>").getBytes("UTF-8"));
        m.close();
        // aapt must exit with 0; the package it builds holds only that manifest, linked against
        // the framework resources at the given path.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());

        OcrResultActivity ocr = ocrResultWith("Hello there");
        ocr.findViewById(R.id.rl_read).performClick();
        awaitDialog(null).findViewById(R.id.btn_ok).performClick(); // 立即下载
        // The download ends by starting a view intent typed as a package archive.
        Intent install = awaitStarted(ocr);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file saved in the app folder must match the served file's length.
        assertEquals(apk.length(), new File(FileUtil.getDir("app"), "GoogleTextToSpeech.apk").length());
    }

    @Test
    public void withNoFreeRecognitionLeftOcrOffersAShareOrMembership() throws Exception {
        // Stamping the current month in the app's date format makes the used count of 3 apply now,
        // so the screen shows 0 left.
        AppPrefs.getInstance().putString("KEY_STR_OCR_DATE",
                com.obvetro.scanner.util.DateFormatUtils.getChinaDateFormat("yyyy-MM").format(new java.util.Date()));
        AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", 3); // the month's 3 are used
        int id = page("No quota left");
        final Activity crop = crop(id, BDCropActivity.Mode.OCR.name(), null, null);
        assertEquals("0", awaitText(crop, R.id.tv_ocrCount));
        crop.findViewById(R.id.ll_ocr).performClick();
        final String hint = crop.getString(R.string.warning_share_to_ocr_hint);
        // Waits for the dialog whose message is exactly the share-to-OCR hint, not just any
        // dialog.
        Dialog offer = await(new Callable<Dialog>() {
            public Dialog call() {
                Dialog d = LaunchScreen.shownDialog();
                TextView message = d == null ? null : (TextView) d.findViewById(R.id.tv_message);
                return message != null && hint.equals(message.getText().toString()) ? d : null;
            }
        });
        offer.findViewById(R.id.btn_cancel).performClick(); // 开通会员
        Intent member = awaitStarted(crop);
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("OCR", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        // No crop file may be left in .ocrCrop; a null listing counts as empty.
        String[] crops = FileUtil.getDir(".ocrCrop").list();
        assertEquals(0, crops == null ? 0 : crops.length);
    }

    @Test
    public void manualCutSavesTheCornersAndTheCropScreenReloads() throws Exception {
        final int id = page("Cut me", "Second line");
        final Activity crop = crop(id, BDCropActivity.Mode.OCR.name(), null, null);
        crop.findViewById(R.id.ll_cut).performClick();
        // The cut screen is started for a result, with BDCROP as its type.
        Intent toCut = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(BDCutActivity.class.getName(), toCut.getComponent().getClassName());
        assertEquals("BDCROP", toCut.getStringExtra("EXTRA_ENUM_TYPE"));
        final Activity cut = open(toCut);
        // Waits until the crop view has corner points before confirming.
        await(new Callable<Boolean>() { // the page's corners are found and framed
            public Boolean call() {
                return ((com.obvetro.scanner.widget.IVCrop) cut.findViewById(R.id.cropIV)).getCornerPoints() != null;
            }
        });
        cut.findViewById(R.id.iv_ok).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cut.isFinishing();
            }
        });
        // Both the saved corners and a crop file must exist once the cut screen has finished.
        assertNotNull(row(id).points);
        assertTrue(new File(row(id).cropPath).isFile());
        shadowOf(crop).receiveResult(toCut, Activity.RESULT_OK, shadowOf(cut).getResultIntent());
        crop.findViewById(R.id.ll_back).performClick();
        // After the cut result is delivered, back must report needRefresh, as it does after a
        // rotation.
        assertTrue(shadowOf(crop).getResultIntent().getBooleanExtra("needRefresh", false));
    }
}
