/*
 * Carries session events from the service to each registered client across processes as Binder
 * transactions. A caller gets an implementation from Stub.asInterface, which returns the local
 * object when the binder lives in the same process and otherwise wraps it in Proxy. Proxy writes
 * the interface token and at most one int argument per call, then waits for the reply and rethrows
 * any exception it carries. Stub.onTransact checks the token, reads the same argument and calls
 * the matching abstract method. Booleans travel as ints, 1 for true and 0 for false.
 */
package jp.co.telvezo.oru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the main service reports session events to its clients.
 */
public interface IOruServiceCallback extends IInterface {

    public abstract static class Stub extends Binder implements IOruServiceCallback {

        /**
         * Interface token that Proxy writes first and onTransact checks; both sides must use the
         * same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.oru.service.IOruServiceCallback";

        /**
         * Codes 1 through 8 must stay contiguous, because onTransact rejects any code outside the
         * range from the first to the last before it dispatches.
         */
        static final int TRANSACTION_onRemoteControlRequested = 1;

        static final int TRANSACTION_onRemoteControlPermitted = 2;

        static final int TRANSACTION_onConnected = 3;

        static final int TRANSACTION_onStopRequested = 4;

        static final int TRANSACTION_onStopped = 5;

        static final int TRANSACTION_onRebootRequested = 6;

        static final int TRANSACTION_onRebootPermitted = 7;

        static final int TRANSACTION_onInterruptRequested = 8;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it, and callers in the same process skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IOruServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local stub is returned as it is; any other binder, such as one from another
            // process, is wrapped in Proxy so that its calls go through transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IOruServiceCallback) {
                return (IOruServiceCallback) iin;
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
            // The framework asks for the interface name with this code without a token, so it is
            // answered before enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..8 go to Binder's own handling, so the default branch below is
            // reached only by code 8, onInterruptRequested.
            if (code < TRANSACTION_onRemoteControlRequested || code > TRANSACTION_onInterruptRequested) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onRemoteControlRequested:
                    // Any nonzero int reads as true, which matches Proxy writing 1 or 0.
                    this.onRemoteControlRequested(data.readInt() != 0);
                    break;
                case TRANSACTION_onRemoteControlPermitted:
                    this.onRemoteControlPermitted(data.readInt());
                    break;
                case TRANSACTION_onConnected:
                    this.onConnected();
                    break;
                case TRANSACTION_onStopRequested:
                    this.onStopRequested();
                    break;
                case TRANSACTION_onStopped:
                    this.onStopped();
                    break;
                case TRANSACTION_onRebootRequested:
                    this.onRebootRequested();
                    break;
                case TRANSACTION_onRebootPermitted:
                    this.onRebootPermitted(data.readInt() != 0);
                    break;
                default:
                    this.onInterruptRequested();
                    break;
            }
            // The empty exception header tells Proxy.call that the method finished, so its
            // readException returns without throwing.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOruServiceCallback {

            /**
             * Binder of the remote stub; every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call; arg is written as an int unless it is null.
             */
            private void call(int code, Integer arg) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Methods without arguments pass null so that nothing follows the token; the
                    // stub reads one int only for codes 1, 2 and 7.
                    if (arg != null) {
                        _data.writeInt(arg);
                    }
                    // Flags 0 make the call synchronous, so the caller blocks until the remote
                    // method returns.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onRemoteControlRequested(boolean acceptsPermanently) throws RemoteException {
                // Example: true is sent as 1, and the stub turns it back into true through
                // readInt() != 0.
                call(Stub.TRANSACTION_onRemoteControlRequested, acceptsPermanently ? 1 : 0);
            }

            @Override
            public void onRemoteControlPermitted(int how) throws RemoteException {
                call(Stub.TRANSACTION_onRemoteControlPermitted, how);
            }

            @Override
            public void onConnected() throws RemoteException {
                call(Stub.TRANSACTION_onConnected, null);
            }

            @Override
            public void onStopRequested() throws RemoteException {
                call(Stub.TRANSACTION_onStopRequested, null);
            }

            @Override
            public void onStopped() throws RemoteException {
                call(Stub.TRANSACTION_onStopped, null);
            }

            @Override
            public void onRebootRequested() throws RemoteException {
                call(Stub.TRANSACTION_onRebootRequested, null);
            }

            @Override
            public void onRebootPermitted(boolean accepts) throws RemoteException {
                call(Stub.TRANSACTION_onRebootPermitted, accepts ? 1 : 0);
            }

            @Override
            public void onInterruptRequested() throws RemoteException {
                call(Stub.TRANSACTION_onInterruptRequested, null);
            }
        }
    }

    public void onRemoteControlRequested(boolean acceptsPermanently) throws RemoteException;

    /**
     * how is passed through unchanged as an int; this interface gives its values no meaning.
     */
    public void onRemoteControlPermitted(int how) throws RemoteException;

    public void onConnected() throws RemoteException;

    public void onStopRequested() throws RemoteException;

    public void onStopped() throws RemoteException;

    public void onRebootRequested() throws RemoteException;

    public void onRebootPermitted(boolean accepts) throws RemoteException;

    public void onInterruptRequested() throws RemoteException;
}
