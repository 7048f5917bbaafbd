/*
 * Wraps the AppsFlyer SDK in a lazily created singleton whose constructor reads a dev key from
 * ModuleConfigurationStorage and, unless it is null, empty or "-", registers a logging-only
 * conversion listener, starts the SDK and attaches the customer id. Purchases arrive as JSON, are
 * sent for SDK validation, and on success the same JSON is forwarded as "onIAPValidated" through
 * CommonModuleUtils. Custom events are flattened into string maps and logged only once setup has
 * completed.
 */
package com.obvara.common;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.obvara.configurationstorage.ModuleConfigurationStorage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerSetup {
    private static final String TAG = "AppsFlyerSetup";
    private static AppsFlyerSetup m_instance = null;
    /**
     * Evaluated at field initialization, before the constructor body, so the disable check below
     * sees the configured value.
     */
    private final String AF_DEV_ID = ModuleConfigurationStorage.getValueForKey("APPFLYER_DEV_ID") ;
    /**
     * Becomes true only at the end of the enabled constructor path; postCustomEvent checks it, but
     * the purchase method does not.
     */
    private boolean m_isInitialised = false ;

    private AppsFlyerSetup () {
        // Returning here still leaves a usable instance, just with m_isInitialised false, so
        // custom events are silently skipped.
        if (AF_DEV_ID == null || AF_DEV_ID.isEmpty() || AF_DEV_ID.equals("-")) {
            Log.d("MMP","AppsFlyerSetup::Disabled");
            return;
        }
        Log.d("MMP","AppsFlyerSetup::Enabled");
        // Callbacks only log; no conversion or attribution data is kept.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("MMP","AppsFlyerSetup::" + "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("MMP","AppsFlyerSetup::" + "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("MMP","AppsFlyerSetup::" + "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("MMP","AppsFlyerSetup::" + "error onAttributionFailure : " + errorMessage);
            }
        };

        // Asks the SDK to wait for a customer user id, which setCustomerIdAndLogSession supplies
        // after start below.
        AppsFlyerLib.getInstance().waitForCustomerUserId(true);
        AppsFlyerLib.getInstance().init(AF_DEV_ID, conversionListener, ModuleCommon._context.getApplication());

        if ("release".toLowerCase().equals("debug")){
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        AppsFlyerLib.getInstance().start(ModuleCommon._context.getApplication());
        AppsFlyerLib.getInstance().setAndroidIdData(Settings.System.getString(ModuleCommon._context.getContentResolver(), Settings.Secure.ANDROID_ID));

        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(CommonModuleUtils.getUniqueIdentifier(), ModuleCommon._context.getApplication());
        m_isInitialised = true ;
    }

    /**
     * The first call runs the constructor and thus the SDK setup; later calls return that same
     * instance whether enabled or disabled.
     */
    public static AppsFlyerSetup getInstance() {
        if( m_instance == null )
            initializeInstance();
        return m_instance;
    }

    /**
     * A repeated call does nothing, so the setup runs once per process.
     */
    public static void initializeInstance() {
        if( m_instance == null ) {
            m_instance = new AppsFlyerSetup();
        }
    }

    /**
     * purchaseData needs string fields receipt_info (itself JSON text holding signature and
     * dataReceipt), amount and currency, e.g. amount "4.99" and currency "USD".
     */
    public void ___postAppsFlyerPurchaseEvent___(final JSONObject purchaseData) throws PackageManager.NameNotFoundException {
        Log.d("MMP","AppsFlyerSetup::___postAppsFlyerPurchaseEvent___::1");
        try {
            final String base64EncodedPublicKey = ModuleConfigurationStorage.getValueForKey("Base64EncodedPublicKey");
            final JSONObject receiptInfo = new JSONObject(purchaseData.getString("receipt_info"));

            // The listener is registered on every call before validation starts; success forwards
            // the original purchaseData unchanged.
            AppsFlyerLib.getInstance().registerValidatorListener(ModuleCommon._context, new AppsFlyerInAppPurchaseValidatorListener() {
                public void onValidateInApp() {
                    Log.d("MMP","AppsFlyerSetup::Purchase validated successfully");
                    CommonModuleUtils.SendMessageWithParametersInGLThread("onIAPValidated",purchaseData);
                }

                public void onValidateInAppFailure(String error) {
                    Log.d(TAG, "AppsFlyerSetup::onValidateInAppFailure called: " + error);
                }
            });

            // The final null passes no extra event parameters.
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(ModuleCommon._context, base64EncodedPublicKey,
                    receiptInfo.getString("signature"),
                    receiptInfo.getString("dataReceipt"),
                    purchaseData.getString("amount"),
                    purchaseData.getString("currency"),
                    null);
        } catch (Exception e) {
            // Every exception, including a missing JSON key, is caught and logged here, so none
            // leaves this method.
            Log.d("MMP","AppsFlyerSetup::purchase exception = " + e);
            Log.e("AppsFlyer: ", "purchase exception = ", e);
        }
    }

    public boolean isInitialised() { return m_isInitialised ; }

    /**
     * jsonData must hold an eventName string and an eventParams object.
     */
    public void postCustomEvent(JSONObject jsonData) throws JSONException {
        Log.d("MMP","AppsFlyerSetup::postCustomEvent::1");
        if( m_isInitialised == false )
            return ;

        try {
            Log.d("MMP","AppsFlyerSetup::postCustomEvent::2");
            String eventName = jsonData.getString("eventName");
            JSONObject eventParams = jsonData.getJSONObject("eventParams");

            Map<String, Object> eventValues = new HashMap<>();
            for (Iterator<String> keys = eventParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns non-string values into text, so {"level":3} is stored as "3".
                String value = eventParams.getString(key);
                eventValues.put(key, value);

                LogWrapper.i(TAG, String.format("key=%s, value=%s", key, value));
            }

            // An empty eventParams still logs the event, with an empty value map.
            AppsFlyerLib.getInstance().logEvent(ModuleCommon._context, eventName, eventValues);
        } catch (Exception e){
            // Parsing failures are swallowed here, so the declared JSONException is never thrown
            // from this body.
            Log.d("MMP","AppsFlyerSetup::postCustomEvent::Error");
            LogWrapper.e(TAG, e.getLocalizedMessage());
        }
    }
}
