package com.zenlelor.iap.Google_v3;

/**
 * The outcome of a billing operation: a Google Play response code (0 is success) or one of
 * IabHelper's own negative codes. The trigger response is the Play code that caused it, which
 * differs from the response only when the helper turned a Play answer into its own code.
 */
public class IabResult
{
    private final int mResponse;
    private final int mTriggerResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        // Without a separate trigger, the response is its own trigger.
        this(response, message, response);
    }

    public IabResult(int response, String message, int triggerResponse)
    {
        mResponse = response;
        mMessage = message;
        mTriggerResponse = triggerResponse;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public int getTriggerResponse()
    {
        return mTriggerResponse;
    }

    public boolean isSuccess()
    {
        // Only 0 is success. Every other Play code and all of the helper's codes are failures.
        return mResponse == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage + " (response: " + mResponse + ", trigger: " + mTriggerResponse + ")";
    }
}
