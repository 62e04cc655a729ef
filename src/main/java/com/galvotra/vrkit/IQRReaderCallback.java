/*
 * Callback that receives the result of a reading as an untyped Object.
 */
package com.galvotra.vrkit;

public interface IQRReaderCallback {
    void onFinishReading(Object result);
}
