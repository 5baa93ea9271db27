package app.signal;

import android.os.Parcel;

import sdk.ErrorReporter;
import sdk.GeneratorContext;
import sdk.FailureListener;

import logging.AppLogger;

import runtime.AppContainer;

import binder.BinderCallback;

import remote.IRemoteSdk;

import callback.LoadCallback;

import remote.RemoteProxy;

import request.LoadRequest;

import remote.RemoteCallbackStub;

/**
 * Sends the binder load request to the remote SDK service and handles the result of setting up the
 * webview. sendLoadRequest builds the Parcel for the call by hand and runs it. onSuccess only
 * logs. onFailure reports the error through an ErrorReporter built from the shared AppContainer
 * context, records it on the parent, and logs it.
 */
public final class WebViewInitializer implements FailureListener, BinderCallback {
    /**
     * This must be a ReportBuilder, because onFailure casts it and would throw ClassCastException
     * otherwise.
     */
    public final Object parent;

    public WebViewInitializer(Object parent) {
        this.parent = parent;
    }

    @Override
    public void onFailure(Throwable ex) {
        GeneratorContext generatorContext = AppContainer.instance.generatorContext;
        ErrorReporter.create(generatorContext.reporterContext, generatorContext.reporterConfig)
                .report(ex, "SignalGeneratorImpl.initializeWebViewForSignalCollection");
        ReportBuilder.recordFailure((ReportBuilder) parent, "sgf", "sgf_reason", ex.getMessage());
        AppLogger.logError("Failed to initialize webview for loading SDKCore. ", ex);
    }

    @Override
    public void sendLoadRequest(Object sdkCores, Object listener) {
        try {
            IRemoteSdk sdkCoresLocal = (IRemoteSdk) sdkCores;
            LoadCallback listenerLocal = (LoadCallback) listener;
            RemoteProxy proxy = (RemoteProxy) sdkCoresLocal.getService();
            // Both request fields are null.
            LoadRequest requestConfig = new LoadRequest(null, null);
            RemoteCallbackStub stubListener = new RemoteCallbackStub(listenerLocal);
            Parcel data = Parcel.obtain();
            // The order of writes must match what the service reads: token, presence flag,
            // request, then the callback binder.
            data.writeInterfaceToken(proxy.descriptor);
            // Marks the following parcelable as present
            data.writeInt(1);
            requestConfig.writeToParcel(data, 0);
            data.writeStrongBinder(stubListener);
            Parcel reply = Parcel.obtain();
            try {
                // Transaction code 1 with flags 0 is a blocking call, and readException rethrows
                // any exception the service wrote into the reply.
                proxy.binder.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                // Both parcels are recycled even when the transaction or readException throws.
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw never runs and only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onSuccess(Object sdkCores) {
        // A result that is not an InitResult throws ClassCastException here, before the success is
        // logged.
        InitResult initResult = (InitResult) sdkCores;
        AppLogger.logInfo("Initialized webview successfully for SDKCore.");
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
