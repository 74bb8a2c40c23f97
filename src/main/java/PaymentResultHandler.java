/*
 * Forwards only a successful payment result to SmsPayManager's onPayResult; either outcome is
 * printed to standard output.
 */
import com.dorrevik.j2me.smspack.views.PayedCallback;

class PaymentResultHandler implements PayedCallback {
	public void callback(boolean isPayed) {
		if (isPayed) {
			SmsPayManager.getInstance().onPayResult(isPayed);
			System.out.println("callback-----支付成功");
		} else {
			System.out.println("callback-----未完成支付");
		}
	}
}
