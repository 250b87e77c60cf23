package com.velrorex.oversea.sdk.callback;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;

/**
 * Outcome of one Facebook share: the result, a cancel, or the error.
 */
public interface FBShareCallBack {
    void didSuccess(Sharer.Result result);

    void didCanel();

    void didError(FacebookException error);
}
