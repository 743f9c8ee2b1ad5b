// Stand-in for Samsung in-app purchase (billing): the item list comes from a catalog data file
// (stubs/iap/catalog.tsv, or the "iap.catalog" setting: item id, tab, price text a line), and
// every payment is answered unpaid, as cancelled. Answers come on the main thread.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SamsungIapHelper {
    public static final int ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;

    private static SamsungIapHelper instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new SamsungIapHelper();
        }
        return instance;
    }

    /** Items start to end of the catalog, counted from 1. */
    public void getItemList(String itemGroupId, int start, int end, String itemType, int mode, final OnGetItemListener listener) {
        Log.i("SamsungIap", "getItemList " + itemGroupId + " " + start + ".." + end);
        final ArrayList<ItemVo> items = new ArrayList<ItemVo>();
        ErrorVo result;
        try {
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("iap.catalog", "stubs/iap/catalog.tsv")), StandardCharsets.UTF_8);
            // The store library looks up the items of itemGroupId; this stub ignores itemGroupId,
            // itemType and mode and takes catalog lines start to end, so start 2, end 4 on a
            // three-line file gives lines two and three.
            for (int i = start; i <= end && i <= lines.size(); i++) {
                String[] fields = lines.get(i - 1).split("\t");
                items.add(new ItemVo(fields[0], fields[1]));
            }
            result = new ErrorVo(ERROR_NONE, "");
        } catch (IOException e) {
            result = new ErrorVo(IAP_ERROR_COMMON, e.toString());
        }
        final ErrorVo error = result;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onGetItem(error, items);
            }
        });
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
        Log.i("SamsungIap", "startPayment " + itemId);
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment cancelled"), null);
            }
        });
    }
}
