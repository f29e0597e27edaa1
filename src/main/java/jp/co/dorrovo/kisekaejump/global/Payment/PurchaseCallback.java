/*
 * Single-method callback that receives a boolean outcome when an operation finishes.
 */
package jp.co.dorrovo.kisekaejump.global.Payment;

public interface PurchaseCallback {
    void onFinish(boolean result);
}
