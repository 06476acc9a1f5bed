/*
 * Sends extraction events across a Binder: each method packs its bundles into a fresh parcel and
 * sends it to the remote callback under its own transaction code.
 */
package oblanex;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder proxy that forwards extraction callbacks as transactions 2, 3 and 4. */
public final class AssetPackExtractionCallbackProxy extends BinderProxyBase {

  public AssetPackExtractionCallbackProxy(IBinder iBinder) {
    // The descriptor string names the remote interface and must match what the receiving side
    // expects.
    super(iBinder, "com.google.android.play.core.oblanex.protocol.IAssetPackExtractionServiceCallback");
  }

  public final void onExtractionFinished(Bundle bundle, Bundle bundle2) throws RemoteException {
    Parcel data = obtainParcel();
    // Bundles are written in argument order; the receiver must read them back in the same order.
    ParcelHelper.writeParcelable(data, bundle);
    ParcelHelper.writeParcelable(data, bundle2);
    sendTransaction(2, data);
  }

  public final void onExtractionStarted(Bundle bundle) throws RemoteException {
    Parcel data = obtainParcel();
    ParcelHelper.writeParcelable(data, bundle);
    sendTransaction(3, data);
  }

  public final void onExtractionProgress(Bundle bundle) throws RemoteException {
    Parcel data = obtainParcel();
    ParcelHelper.writeParcelable(data, bundle);
    sendTransaction(4, data);
  }
}
