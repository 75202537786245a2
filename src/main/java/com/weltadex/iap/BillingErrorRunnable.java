package com.weltadex.iap;

public final class BillingErrorRunnable implements Runnable {
    private final BillingProcessor processor;
    private final int errorCode;
    private final Throwable error;

    public BillingErrorRunnable(BillingProcessor processor, int errorCode, Throwable error) {
        this.processor = processor;
        this.errorCode = errorCode;
        this.error = error;
    }

    @Override
    public void run() {
        // Passes the captured error code and Throwable to this BillingProcessor's
        // notifyBillingError handler when run.
        this.processor.notifyBillingError(this.errorCode, this.error);
    }
}
