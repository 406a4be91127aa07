/*
 * Robolectric tests for the CallHandlerAppInterface that GuiCallHandler exposes to the UI. They
 * cover the forced-dialing countdown dialog, the GSM dial permission flow, toasts, the clipboard,
 * activity launches, and the dial action sheet. Helpers read the latest dialog, the next started
 * activity, and the latest toast, and step the main looper by exact milliseconds so a countdown
 * can be checked tick by tick. Where a step shows a dialog or opens a link, a HomeActivity is
 * built first, and the forced-dialing test shows that without one no dialog appears.
 */
package cz.dorvezo.softphone.call;

import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.*;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.*;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class AppCallHandlerInterfaceTest {
    /**
     * Type "cth" maps to dial action "cb"; "voip" is the action given when the set is built.
     */
    private static final DialActionSet ACTIONS = new DialActionSet("voip").put("cth", "cb");
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final CallHandlerAppInterface mUi = GuiCallHandler.getInstance().getAppInterface();

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    private static androidx.appcompat.app.AlertDialog dialog() { return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(); }
    private static String text(int id) { return ((TextView) dialog().findViewById(id)).getText().toString(); }
    private String s(int id, Object... args) { return mApp.getString(id, args); }
    private Intent started() { return shadowOf(mApp).getNextStartedActivity(); }
    /**
     * filterEquals compares action, data, type, class, package and categories but not extras.
     */
    private void assertStarted(String action, Uri data) { assertTrue(new Intent(action, data).filterEquals(started())); }
    private static void toast(String text) { assertEquals(text, ShadowToast.getTextOfLatestToast()); }

    @Test
    public void forcedDialingCallsDefaultOnce() {
        // Each string closes the id element and adds type and title, giving sip account 10a "Work"
        // and cth account 10b "Home".
        for (String a : new String[] {"10a</id><type>sip</type><title>Work", "10b</id><type>cth</type><title>Home"})
            Instance.Registration.saveAccount(new AccountXml(Xml.parse("<account><id>" + a + "</title></account>")));
        // The default account is read back rather than assumed, because the expected message and
        // call depend on it.
        AccountXml def = Instance.Registration.getDefaultAccount();
        String defTitle = def.getXml().getChildValue("title");
        List<String> placed = new ArrayList<>();
        // Records "accountId dialAction" for each call state change, which shows which account
        // placed a call and with what action.
        Instance.Events.register((Listeners.OnCallStateChanged) (e, s) -> placed.add(e.accountId + " " + e.dialAction));

        // With no activity yet, no dialog is shown.
        mUi.alertForcedDialing("10b", new CallEvent("1"), ACTIONS);
        idle(4000);
        assertNull(dialog());

        Robolectric.buildActivity(HomeActivity.class).setup();
        mUi.alertForcedDialing("10b", new CallEvent("2"), ACTIONS);
        Dialog shown = dialog();
        assertEquals(s(R.string.dial_out_override), text(androidx.appcompat.R.id.alertTitle));
        // The countdown starts at 3 and reads 1 after 1.5 s; nothing is placed at 2.9 s, and at
        // 3.0 s the default account dials with its type's action and the dialog closes.
        assertEquals(s(R.string.dial_out_override_msg, defTitle, "3"), text(android.R.id.message));
        // The positive button carries the forced account's title and the negative button the
        // default account's title.
        assertEquals("Home", dialog().getButton(BUTTON_POSITIVE).getText());
        assertEquals(defTitle, dialog().getButton(BUTTON_NEGATIVE).getText());
        idle(1500);
        assertEquals(s(R.string.dial_out_override_msg, defTitle, "1"), text(android.R.id.message));
        idle(1400);
        assertTrue(placed.isEmpty());
        idle(100);
        String byDefault = def.getId() + " " + ACTIONS.dialActionForAccountType(def.getTypeId());
        assertEquals(List.of(byDefault), placed);
        assertFalse(shown.isShowing());

        mUi.alertForcedDialing("10b", new CallEvent("3"), ACTIONS);
        // Choosing the forced account dials 10b with "cb", its cth action, and after 5 s exactly
        // one more call is recorded, so the countdown does not also fire.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle(5000);
        assertEquals(List.of(byDefault, "10b cb"), placed);
    }

    // Answers a permission request as the system does.
    private void answer(Activity activity, int result) {
        Intent request = started();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent(request).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        idle(0);
    }

    @Test
    public void dialGsmNeedsCallPermission() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String permission = "android.permission.CALL_PHONE";
        // Without the permission, dialGsm returns false and requests it instead of calling.
        assertFalse(mUi.dialGsm("+4204", "4"));
        answer(activity, PERMISSION_DENIED);
        assertEquals(s(R.string.gsm_permission_denied_title), text(androidx.appcompat.R.id.alertTitle));
        // A first denial without a rationale shows the neutral button; once a rationale is
        // flagged, it is hidden and no call starts.
        assertEquals(View.VISIBLE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());

        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        mUi.dialGsm("+4204", "4");
        answer(activity, PERMISSION_DENIED);
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());
        assertNull(started());

        mUi.dialGsm("+4204", "4");
        shadowOf(mApp).grantPermissions(permission);
        // Granting lets the waiting dial go out as an ACTION_CALL tel URI, and later dials return
        // true and call at once.
        answer(activity, PERMISSION_GRANTED);
        assertStarted(Intent.ACTION_CALL, Uri.fromParts("tel", "+4204", null));
        assertTrue(mUi.dialGsm("+4205", "5"));
        assertStarted(Intent.ACTION_CALL, Uri.fromParts("tel", "+4205", null));
    }

    @Test
    public void alertsAndShortcuts() {
        mUi.showMaxCallAlert(4);
        toast(s(R.string.max_call_limit, 4));
        mUi.showNoNetworkAlert();
        toast(s(R.string.alert_no_network));
        // "0" with true shows the generic completion text; "7" with false shows the given text.
        mUi.alertWebCallbackComplete("0", true, "Busy");
        toast(s(R.string.alert_web_callback_complete));
        mUi.alertWebCallbackComplete("7", false, "Busy");
        toast("Busy");

        // Only GSM and CDMA phone types count as able to place GSM calls.
        for (int type : new int[] {PHONE_TYPE_GSM, PHONE_TYPE_CDMA, PHONE_TYPE_SIP}) {
            shadowOf(mApp.getSystemService(TelephonyManager.class)).setPhoneType(type);
            assertEquals(type == PHONE_TYPE_GSM || type == PHONE_TYPE_CDMA, mUi.canPlaceGsmCalls());
        }

        mUi.copyNumber("+4206");
        assertEquals("+4206", mApp.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // An activity is built here, before the link is opened and the call screen is shown.
        Robolectric.buildActivity(HomeActivity.class).setup();
        mUi.openUrl("https://example.com");
        assertStarted(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        mUi.showCallWithId(new CallEvent("7"));
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());

        CallEvent call = new CallEvent("8");
        // The sheet is shown by its own dialog activity; clicking the second item, "cb", writes
        // the account and the action into the CallEvent.
        mUi.presentDialActionSheet(new CallActionSheetConfig(call, "10c", List.of("sip", "cb")));
        assertEquals(CallActionSheetConfigDialogActivity.class.getName(), started().getComponent().getClassName());
        Robolectric.buildActivity(CallActionSheetConfigDialogActivity.class).setup();
        ListView list = dialog().getListView();
        assertEquals("cb", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        assertEquals("10c cb", call.accountId + " " + call.dialAction);
    }
}
