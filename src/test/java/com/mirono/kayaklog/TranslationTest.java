/*
 * Checks LoquellaSDK translations with the device set to German (de-rDE). The test server holds a
 * German revision before the app starts. The app must fetch it, save it in the "translations"
 * preferences, apply it to the screens, report untranslated texts, and restore it from those
 * preferences in a new process.
 */
package com.mirono.kayaklog;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.mirono.kayaklog.ui.KKLoginActivity;
import com.mirono.kayaklog.ui.KKRegisterActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class TranslationTest extends KKAppTest {

    /** The translation server has a revision with German texts before the app starts. */
    @BeforeClass
    public static void germanRevision() throws Exception {
        // Revision number 3 holds three texts under the de-de key. The file is deleted when the
        // JVM exits.
        File file = File.createTempFile("revision", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ("{\"number\": 3, \"translations\": {\"Login\": {\"de-de\": \"Anmelden\"},"
                + " \"Create account\": {\"de-de\": \"Konto erstellen\"}, \"Country\": {\"de-de\": \"Land\"}}}").getBytes(StandardCharsets.UTF_8));
        // The revision is set in @BeforeClass so that it is available before any app start in this
        // class.
        server.revision = file;
    }

    @Test
    public void theNewestRevisionIsFetchedSavedAndRestoredAtTheNextStart() throws Exception {
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("translations", Context.MODE_PRIVATE);
        // getInt returns 0 until a revision is saved, so this waits for revision 3 to be stored.
        KKHost.idleUntil(() -> saved.getInt("revision", 0) == 3);
        KKLoginActivity login = start();
        assertEquals("Anmelden", text(login, R.id.btnLogin));
        assertEquals("Konto erstellen", text(login, R.id.btnRegister));
        // "E-mail" has no German entry, so its hint stays English and the SDK must report it to
        // the server as missing.
        assertEquals("E-mail", ((EditText) login.findViewById(R.id.etMail)).getHint().toString());
        KKHost.idleUntil(() -> server.missingTranslations.contains("E-mail"));

        // a new process, with nothing newer on the server: the revision comes from disc
        server.revision = null;
        // Setting the private revision to 0 and the translations to null through reflection makes
        // the SDK behave as in a new process.
        for (String name : new String[] { "currentRevision", "currentTranslations" }) {
            Field field = LoquellaSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(LoquellaSDK.sharedInstance, name.equals("currentRevision") ? (Object) 0 : null);
        }
        // With nothing on the server, setApiKey must reload the saved revision from preferences
        // for "Login" to translate.
        LoquellaSDK.sharedInstance.setApiKey("YOUR_LOQUELLA_API_KEY", RuntimeEnvironment.getApplication());
        assertEquals("Anmelden", LoquellaSDK.sharedInstance.translate("Login"));
    }

    @Test
    public void registerTakesTheTranslatedCountryPlaceholderForNoCountry() throws Exception {
        // Waits for the fetched revision so the register screen opens already in German.
        KKHost.idleUntil(() -> "Land".equals(LoquellaSDK.sharedInstance.translate("Country")));
        start().findViewById(R.id.btnRegister).performClick();
        KKRegisterActivity register = next(KKRegisterActivity.class);
        // The empty country field shows the translated placeholder "Land".
        assertEquals("Land", text(register, R.id.etCountry));
        type(register, R.id.etName, "Nora Paddler");
        type(register, R.id.etMail, "nora@kayak.no");
        type(register, R.id.etPass, "oar");
        type(register, R.id.etPassConfirm, "oar");
        ((ToggleButton) register.findViewById(R.id.tbRegister)).setChecked(true);
        register.findViewById(R.id.btnCreate).performClick();
        // With every other field filled and the toggle checked, the placeholder must still count
        // as no country.
        assertDialog(KKText.ENTER_COUNTRY);
    }
}
