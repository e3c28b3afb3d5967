/*
 * Records a query's data or failure and releases a one-shot latch from either queryComplete or
 * queryFailed; await blocks up to 20 seconds, then returns itself for chained checks.
 */
package in.melterex.nativ;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Collects a query's results and lets a test wait for queryComplete or queryFailed. */
class Waiter extends BunchedNetworkCallback {
	final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Stays -1 unless queryFailed ran, so tests check -1 for success.
	 */
	int failedCode = -1;
	String failure;
	NetworkErrorDescriptor errors;
	String data;

	@Override
	public void onReceivedData(INetworkHandler handler, String data) {
		this.data = data;
	}

	@Override
	public void queryComplete() {
		done.countDown();
	}

	@Override
	public void queryFailed(int errorCode, String description, NetworkErrorDescriptor errors) {
		failedCode = errorCode;
		failure = description;
		this.errors = errors;
		done.countDown();
	}

	Waiter await() throws InterruptedException {
		assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
		return this;
	}
}
