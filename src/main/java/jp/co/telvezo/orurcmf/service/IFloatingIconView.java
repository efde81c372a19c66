/*
 * Hand-written binder interface in the usual AIDL shape, carrying three boolean-returning calls
 * (start, interrupt, stop) between a client and the floating icon service. Stub is the server
 * side: it registers itself under a descriptor string, decodes incoming transactions in onTransact
 * and calls the matching abstract method. asInterface gives callers either the Stub itself when it
 * lives in the same process or a Proxy that marshals each call into Parcels. Both sides must agree
 * on the descriptor and transaction codes, and booleans travel as ints 1 and 0.
 */
package jp.co.telvezo.orurcmf.service;

import android.os.IBinder;
import android.os.Parcel;

public interface IFloatingIconView extends android.os.IInterface {

    abstract public boolean start() throws android.os.RemoteException;
    abstract public boolean interrupt(boolean interrupt) throws android.os.RemoteException;
    abstract public boolean stop() throws android.os.RemoteException;


    /**
     * Subclasses implement start, interrupt and stop; onTransact maps transaction codes to these
     * methods.
     */
    public static abstract class Stub extends android.os.Binder implements jp.co.telvezo.orurcmf.service.IFloatingIconView {

        /**
         * The codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact must use the
         * same values or calls reach the wrong method.
         */
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_interrupt = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Written as the interface token on every request and checked on arrival, so a mismatch
         * between client and server is rejected.
         */
        private static final String DESCRIPTOR = "jp.co.telvezo.orurcmf.service.IFloatingIconView";

        public Stub () {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * queryLocalInterface finds the object registered by attachInterface when the binder is
         * local, which avoids parcel marshalling; otherwise calls go through a Proxy over the
         * remote binder. A null binder gives null.
         */
        public static jp.co.telvezo.orurcmf.service.IFloatingIconView asInterface(android.os.IBinder obj) {

            jp.co.telvezo.orurcmf.service.IFloatingIconView result;
            if (obj == null) {
                result = null;
            }
            else {
                android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if ((iin != null) && (iin instanceof jp.co.telvezo.orurcmf.service.IFloatingIconView)) {
                    result = (IFloatingIconView) iin;
                }
                else {
                    result = new Proxy(obj);
                }
            }

            return result;
        }

        @Override
        public android.os.IBinder asBinder () {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {

            boolean result;
            switch (code) {

                // Standard request asking which interface this binder implements; the reply is the
                // descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;

                case TRANSACTION_start: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException if it differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    boolean value = this.start();
                    reply.writeNoException();
                    // writeNoException must precede the result because the Proxy calls
                    // readException before reading the int.
                    reply.writeInt((value) ? 1 : 0);
                    result = true;
                    break;
                }

                case TRANSACTION_interrupt: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as true, matching the 1 or 0 the Proxy writes.
                    boolean param = (data.readInt() != 0);
                    boolean value = this.interrupt(param);
                    reply.writeNoException();
                    reply.writeInt((value) ? 1 : 0);
                    result = true;
                    break;
                }

                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean value = this.stop();
                    reply.writeNoException();
                    reply.writeInt((value) ? 1 : 0);
                    result = true;
                    break;
                }

                default:
                    // Unknown codes fall to Binder's default handling.
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }

        private static class Proxy implements jp.co.telvezo.orurcmf.service.IFloatingIconView {

            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean start() throws android.os.RemoteException {

                android.os.Parcel reqData = android.os.Parcel.obtain();
                android.os.Parcel retData = android.os.Parcel.obtain();

                try {

                    reqData.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so retData holds the reply when transact
                    // returns.
                    mRemote.transact(TRANSACTION_start, reqData, retData, 0);
                    // Rethrows on the client side any exception the server wrote in place of
                    // writeNoException.
                    retData.readException();

                    return (retData.readInt() != 0);
                }

                finally {
                    // The finally block returns both pooled Parcels even when transact or
                    // readException throws.
                    retData.recycle();
                    reqData.recycle();
                }
            }

            @Override
            public boolean interrupt(boolean interrupt) throws android.os.RemoteException {

                android.os.Parcel reqData = android.os.Parcel.obtain();
                android.os.Parcel retData = android.os.Parcel.obtain();

                try {

                    reqData.writeInterfaceToken(DESCRIPTOR);
                    reqData.writeInt((interrupt) ? 1 : 0);
                    mRemote.transact(TRANSACTION_interrupt, reqData, retData, 0);
                    retData.readException();

                    return (retData.readInt() != 0);
                }

                finally {
                    retData.recycle();
                    reqData.recycle();
                }
            }

            @Override
            public boolean stop() throws android.os.RemoteException {

                android.os.Parcel reqData = android.os.Parcel.obtain();
                android.os.Parcel retData = android.os.Parcel.obtain();

                try {

                    reqData.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stop, reqData, retData, 0);
                    retData.readException();

                    return (retData.readInt() != 0);
                }

                finally {
                    retData.recycle();
                    reqData.recycle();
                }
            }
        }

    }

}
