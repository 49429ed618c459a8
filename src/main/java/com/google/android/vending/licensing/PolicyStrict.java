package com.google.android.vending.licensing;

/**
 * Policy that only remembers the last response received from the licensing
 * service and allows access only when that response granted the license.
 */
public class PolicyStrict extends Policy {
    private int mLastResponse;

	public PolicyStrict() {
		// no response yet, treat as retry
		mLastResponse = 28963;
	}
	
    @Override
    public void processServerResponse(int response, ResponseData rawData) {
    	// Only the most recent response is kept; any earlier grant is forgotten once a different
    	// code arrives.
    	mLastResponse = response;
    }

    /**
     * allows access only if the last server response was the licensed response
     */
    @Override
    public boolean checkAllowed() {
    	// Access is granted only when the stored code equals this exact value; the initial value
    	// set in the constructor never matches it.
    	return mLastResponse == 33024;
    }
}
