/*
 * Reports the outcome of resolving back to a client across processes. onSucceeded carries an
 * address, a port, a relay flag and a session id, and the other three calls carry nothing. Proxy
 * builds each parcel through obtain, which writes the interface token, and call sends it
 * synchronously, rethrows any remote exception and recycles both parcels. Stub.onTransact checks
 * the token and reads the arguments in the order Proxy wrote them before it calls the abstract
 * methods. Codes it does not handle fall through to Binder.
 */
package jp.co.telvezo.oru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the resolver view reports the result of resolving.
 */
public interface IResolverViewCallback extends IInterface {

    public abstract static class Stub extends Binder implements IResolverViewCallback {

        /**
         * Interface token shared by Proxy.obtain and the enforceInterface checks in onTransact.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.oru.service.IResolverViewCallback";

        static final int TRANSACTION_onSucceeded = 1;

        static final int TRANSACTION_onFailed = 2;

        static final int TRANSACTION_onRequiredProxyAuthetication = 3;

        static final int TRANSACTION_onUnresolvedProxyHost = 4;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IResolverViewCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IResolverViewCallback) {
                return (IResolverViewCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each handled case returns by itself, so only codes not listed here reach
            // super.onTransact below.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onSucceeded: {
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order Proxy.onSucceeded writes them: address, port,
                    // relay flag as an int, then session id. Changing the order on one side breaks
                    // the other.
                    final String arg0 = data.readString();
                    final int arg1 = data.readInt();
                    // Any nonzero int is true; Proxy writes 1 or 0.
                    final boolean arg2 = data.readInt() != 0;
                    final String arg3 = data.readString();
                    this.onSucceeded(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailed:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFailed();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRequiredProxyAuthetication:
                    data.enforceInterface(DESCRIPTOR);
                    this.onRequiredProxyAuthetication();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onUnresolvedProxyHost:
                    data.enforceInterface(DESCRIPTOR);
                    this.onUnresolvedProxyHost();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IResolverViewCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Takes ownership of _data and recycles it with the reply, even when transact or
             * readException throws.
             */
            private void call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make the caller block until the remote method returns.
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Starts each outgoing parcel with the token that the stub checks.
             */
            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public void onSucceeded(String address, int port, boolean usesRelay, String sessionId)
                    throws RemoteException {
                Parcel _data = obtain();
                _data.writeString(address);
                _data.writeInt(port);
                // Example: usesRelay true is sent as 1 and read back as true.
                _data.writeInt(usesRelay ? 1 : 0);
                _data.writeString(sessionId);
                call(Stub.TRANSACTION_onSucceeded, _data);
            }

            @Override
            public void onFailed() throws RemoteException {
                call(Stub.TRANSACTION_onFailed, obtain());
            }

            @Override
            public void onRequiredProxyAuthetication() throws RemoteException {
                call(Stub.TRANSACTION_onRequiredProxyAuthetication, obtain());
            }

            @Override
            public void onUnresolvedProxyHost() throws RemoteException {
                call(Stub.TRANSACTION_onUnresolvedProxyHost, obtain());
            }
        }
    }

    public void onSucceeded(String address, int port, boolean usesRelay, String sessionId)
            throws RemoteException;

    public void onFailed() throws RemoteException;

    public void onRequiredProxyAuthetication() throws RemoteException;

    public void onUnresolvedProxyHost() throws RemoteException;
}
