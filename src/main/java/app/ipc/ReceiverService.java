/*
 * Binder IPC contract with one call, sendBundle, that hands a Bundle to another process and
 * returns an int. Stub.asInterface turns an IBinder into a ReceiverService. It reuses a
 * same-process implementation when queryLocalInterface finds one, and otherwise wraps the binder
 * in Proxy, which marshals the call into a Parcel transaction. Proxy.defaultImpl is a static
 * fallback for transactions the remote side does not handle.
 */
package app.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReceiverService extends IInterface {
    /**
     * Sends data to the receiver service.
     *
     * @param bundle The {@link Bundle} containing data to send.
     * @return The value returned by the remote service.
     */
    int sendBundle(Bundle bundle) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ReceiverService {

        /**
         * Cast an IBinder object into an ReceiverService interface, generating
         * a proxy if needed.
         */
        public static ReceiverService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // The descriptor must match the interface token Proxy writes; a local object
            // registered under it is returned directly, skipping all marshalling.
            IInterface iin = obj.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            if (((iin instanceof ReceiverService))) {
                return ((ReceiverService) iin);
            }
            return new Stub.Proxy(obj);
        }

        public static ReceiverService getDefaultImpl() {
            return ReceiverService.Stub.Proxy.defaultImpl;
        }

        public static class Proxy implements ReceiverService {
            public IBinder remote;

            public static ReceiverService defaultImpl;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int sendBundle(Bundle bundle) throws RemoteException {
                // Both parcels come from the platform pool and are recycled in the finally block,
                // even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // A leading int 1 or 0 tells the receiver whether a Bundle follows, so null
                    // arrives as null; token, flag and bundle must be written in the order the
                    // receiver reads them.
                    if ((bundle != null)) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
                    // transact returns false when the remote did not handle the code; the call
                    // then goes to defaultImpl if one is set, otherwise the reply is read as
                    // usual.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().sendBundle(bundle);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

    }
}
