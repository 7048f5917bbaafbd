/*
 * Robolectric tests that launch LauncherActivity and check, through a static Mockito mock of
 * AppsFlyerLib, how the AppsFlyerSetup singleton drives the SDK. Before each test the singleton is
 * cleared and the shared settings reloaded, and after it the static mock is closed, so each test
 * starts from a fresh launch. The purchase test also reads the engine's log to see what reached
 * its GL thread.
 */
package com.obvara.common;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.app.Activity;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.obvara.configurationstorage.ModuleConfigurationStorage;
import com.obvara.engine.GameEngine;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerSetupTest {
    private final AppsFlyerLib lib = mock(AppsFlyerLib.class);
    private MockedStatic<AppsFlyerLib> sdk;
    private Properties settings;

    /** Statics outlive a test here: drop the singleton and reload the shipped settings. */
    @Before
    public void reset() throws Exception {
        Field instance = AppsFlyerSetup.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        // Clearing the field makes this test's launch build a new instance instead of reusing the
        // previous test's.
        instance.set(null, null);
        Field field = ModuleConfigurationStorage.class.getDeclaredField("SETTINGS");
        field.setAccessible(true);
        settings = (Properties) field.get(null);
        // Reloading restores keys from the file that a test has overwritten, such as
        // APPFLYER_DEV_ID.
        settings.load(getClass().getResourceAsStream("/module_configuration.properties"));
    }

    @After
    public void closeSdk() {
        // A static mock stays registered until closed, and Mockito refuses a second mockStatic of
        // the same class while one is open.
        if (sdk != null) sdk.close();
    }

    private static Activity launch() {
        // setup() runs onCreate, which stores the Activity in ModuleCommon._context and starts the
        // initialisation under test.
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private Activity launchWithSdkMock() {
        // The mock must exist before launch, since initialisation happens inside onCreate.
        sdk = mockStatic(AppsFlyerLib.class);
        sdk.when(AppsFlyerLib::getInstance).thenReturn(lib);
        return launch();
    }

    @Test
    public void launchInitialisesTheRealSdk() {
        assertSame(launch(), ModuleCommon._context);
        assertTrue(AppsFlyerSetup.getInstance().isInitialised());
    }

    @Test
    public void initSendsDevIdAndUniqueIdentifier() {
        Activity activity = launchWithSdkMock();
        // The customer-id wait must be set before init, and the id sent after start; the id
        // matches because it is kept in preferences.
        InOrder order = inOrder(lib);
        order.verify(lib).waitForCustomerUserId(true);
        order.verify(lib).init(eq(settings.getProperty("APPFLYER_DEV_ID")), any(), same(activity.getApplication()));
        order.verify(lib).start(activity.getApplication());
        order.verify(lib).setCustomerIdAndLogSession(CommonModuleUtils.getUniqueIdentifier(), activity.getApplication());
        assertTrue(AppsFlyerSetup.getInstance().isInitialised());
    }

    @Test
    public void dashDevIdLeavesTrackingOff() throws Exception {
        settings.setProperty("APPFLYER_DEV_ID", "-");
        launchWithSdkMock();
        AppsFlyerSetup.getInstance().postCustomEvent(new JSONObject("{eventName:e,eventParams:{}}"));
        assertFalse(AppsFlyerSetup.getInstance().isInitialised());
        // With a dev id of "-", not even AppsFlyerLib.getInstance is reached, nor is the later
        // custom event sent.
        sdk.verifyNoInteractions();
    }

    @Test
    public void customEventSendsEveryParameterAsString() throws Exception {
        launchWithSdkMock();
        // The integer 3 in the JSON must arrive as the string "3".
        AppsFlyerSetup.getInstance().postCustomEvent(new JSONObject("{eventName:level_up,eventParams:{level:3,hero:mage}}"));
        Map<String, Object> values = new HashMap<>();
        values.put("level", "3");
        values.put("hero", "mage");
        verify(lib).logEvent(ModuleCommon._context, "level_up", values);
    }

    @Test
    public void customEventWithoutParamsSendsNothing() throws Exception {
        launchWithSdkMock();
        AppsFlyerSetup.getInstance().postCustomEvent(new JSONObject("{eventName:level_up}"));
        verify(lib, never()).logEvent(any(), any(), any());
    }

    @Test
    public void onlyValidatedPurchaseReachesEngineOnItsGLThread() throws Exception {
        launchWithSdkMock();
        // receipt_info is a JSON string nested inside the purchase, holding signature and
        // dataReceipt.
        JSONObject purchase = new JSONObject("{amount:'1.99',currency:USD,receipt_info:\"{signature:c2ln,dataReceipt:'{}'}\"}");
        AppsFlyerSetup.getInstance().___postAppsFlyerPurchaseEvent___(purchase);
        ArgumentCaptor<AppsFlyerInAppPurchaseValidatorListener> listener = ArgumentCaptor.forClass(AppsFlyerInAppPurchaseValidatorListener.class);
        InOrder order = inOrder(lib);
        order.verify(lib).registerValidatorListener(same(ModuleCommon._context), listener.capture());
        order.verify(lib).validateAndLogInAppPurchase(ModuleCommon._context,
                settings.getProperty("Base64EncodedPublicKey"), "c2ln", "{}", "1.99", "USD", null);

        // The failure comes first so the test shows it sends nothing, while the later success
        // does.
        listener.getValue().onValidateInAppFailure("refused");
        listener.getValue().onValidateInApp();
        CountDownLatch drained = new CountDownLatch(1);
        // The GL executor has a single thread and runs tasks in order, so once this latch opens
        // every earlier engine message has been logged.
        GameEngine.runOnGLThread(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
        // The thread name in the log proves the message ran on GLThread, and its text carries the
        // whole original purchase JSON.
        assertEquals(Collections.singletonList("GLThread: onIAPValidated " + purchase),
                ShadowLog.getLogsForTag("GameEngine").stream().map(log -> log.msg).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void purchaseWithoutReceiptIsNotValidated() throws Exception {
        launchWithSdkMock();
        AppsFlyerSetup.getInstance().___postAppsFlyerPurchaseEvent___(new JSONObject("{amount:'1.99',currency:USD}"));
        verify(lib, never()).validateAndLogInAppPurchase(any(), any(), any(), any(), any(), any(), any());
    }
}
