/*
 * Gives the three buy actions empty bodies, so choosing a plan here starts no purchase.
 */
package tech.valnodor.huawei.purchase;

public class BuyAmazonStoreActivity extends BuyProVersionActivity {
	@Override
	void buyHolidayYear() {
	}

	@Override
	void buyMonth() {
	}

	@Override
	void buyYear() {
	}
}
