/*
 * Lets a client control a view service across processes. start sends a ResolverViewParam and a
 * callback binder, and the other five calls send only the token. Every call returns a boolean,
 * which comes back as an int after the exception header. Stub.asInterface gives the local object
 * in the same process and a Proxy otherwise. Proxy builds each parcel through obtain, which writes
 * the token, and call sends it, reads the result and recycles both parcels. Stub.onTransact checks
 * the token for each code and dispatches, and it passes unknown codes to Binder.
 */
package jp.co.telvezo.oru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the floating receipt-number view service: it resolves the operator for a
 * reservation and shows the number while the app is in the background.
 */
public interface IResolverView extends IInterface {

    public abstract static class Stub extends Binder implements IResolverView {

        /**
         * Interface token that Proxy.obtain writes and each case of onTransact checks; both sides
         * must agree on it.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.oru.service.IResolverView";

        static final int TRANSACTION_start = 1;

        static final int TRANSACTION_stop = 2;

        static final int TRANSACTION_show = 3;

        static final int TRANSACTION_hide = 4;

        static final int TRANSACTION_resume = 5;

        static final int TRANSACTION_unregister = 6;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IResolverView asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IResolverView) {
                return (IResolverView) iin;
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
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Final and assigned in every case that breaks out, so the compiler makes sure each
            // handled code sets a result; the default case returns early instead.
            final boolean ret;
            switch (code) {
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a parameter follows: 0 gives null, and any other
                    // value reads the parameter through its CREATOR. This mirrors the flag that
                    // Proxy.start writes.
                    final ResolverViewParam arg0 = (data.readInt() != 0)
                            ? ResolverViewParam.CREATOR.createFromParcel(data) : null;
                    // A null binder gives a null callback, because asInterface returns null for
                    // null.
                    final IResolverViewCallback arg1 = IResolverViewCallback.Stub
                            .asInterface(data.readStrongBinder());
                    // Arguments are read in the order Proxy.start wrote them: flag, parameter,
                    // then binder.
                    ret = this.start(arg0, arg1);
                    break;
                }
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.stop();
                    break;
                case TRANSACTION_show:
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.show();
                    break;
                case TRANSACTION_hide:
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.hide();
                    break;
                case TRANSACTION_resume:
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.resume();
                    break;
                case TRANSACTION_unregister:
                    data.enforceInterface(DESCRIPTOR);
                    ret = this.unregister();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            // Proxy.call reads this int after readException, so the exception header must come
            // first.
            reply.writeInt(ret ? 1 : 0);
            return true;
        }

        private static class Proxy implements IResolverView {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Takes ownership of _data and recycles it here together with the reply, so callers
             * must not reuse it after the call.
             */
            private boolean call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception written by the remote side before the result is read.
                    _reply.readException();
                    // Any nonzero int becomes true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Every outgoing parcel starts with the token, which the stub's enforceInterface
             * checks.
             */
            private Parcel obtain() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public boolean start(ResolverViewParam param, IResolverViewCallback callback)
                    throws RemoteException {
                Parcel _data = obtain();
                // Example: a non-null param is sent as 1 followed by its own fields, and null is
                // sent as 0 alone.
                if (param != null) {
                    _data.writeInt(1);
                    param.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // A null callback is written as a null binder, which the stub turns back into
                // null.
                _data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
                return call(Stub.TRANSACTION_start, _data);
            }

            @Override
            public boolean stop() throws RemoteException {
                return call(Stub.TRANSACTION_stop, obtain());
            }

            @Override
            public boolean show() throws RemoteException {
                return call(Stub.TRANSACTION_show, obtain());
            }

            @Override
            public boolean hide() throws RemoteException {
                return call(Stub.TRANSACTION_hide, obtain());
            }

            @Override
            public boolean resume() throws RemoteException {
                return call(Stub.TRANSACTION_resume, obtain());
            }

            @Override
            public boolean unregister() throws RemoteException {
                return call(Stub.TRANSACTION_unregister, obtain());
            }
        }
    }

    public boolean start(ResolverViewParam param, IResolverViewCallback callback) throws RemoteException;

    public boolean stop() throws RemoteException;

    public boolean show() throws RemoteException;

    public boolean hide() throws RemoteException;

    public boolean resume() throws RemoteException;

    public boolean unregister() throws RemoteException;
}
