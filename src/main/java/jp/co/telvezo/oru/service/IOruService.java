/*
 * Defines a binder interface with seven calls and the Stub and Proxy that carry them between
 * processes. Through it a client registers or unregisters a callback, starts a session from
 * address, port, session and user values, stops it, passes permission values, and reads a cancel
 * flag. A caller turns the service's binder into an IOruService with Stub.asInterface. Across
 * processes the Proxy writes the interface token and the arguments into a Parcel and waits on
 * transact, and the service's Stub subclass unpacks them in onTransact, runs the method and writes
 * back the result. The descriptor, the seven codes and the argument order must match on both
 * sides.
 */
package jp.co.telvezo.oru.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IOruService extends IInterface {

    public abstract static class Stub extends Binder implements IOruService {

        /**
         * Sent as the interface token before each call's arguments and checked on receipt, so a
         * parcel built for a different interface is refused with an exception.
         */
        private static final String DESCRIPTOR =
                "jp.co.telvezo.oru.service.IOruService";

        /**
         * There is one code per method; Proxy sends these values and onTransact switches on them,
         * so both must stay in step.
         */
        static final int TRANSACTION_registerCallback = 1;

        static final int TRANSACTION_unregisterCallback = 2;

        static final int TRANSACTION_start = 3;

        static final int TRANSACTION_stop = 4;

        static final int TRANSACTION_permitRemoteControl = 5;

        static final int TRANSACTION_permitReboot = 6;

        static final int TRANSACTION_isRemoteControlCanceled = 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can return it to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IOruService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A caller in the same process gets the Stub itself and skips parceling; any other
            // caller gets a Proxy over the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IOruService) {
                return (IOruService) iin;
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
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback crosses as a binder and is turned back into an
                    // IOruServiceCallback through that interface's asInterface before the service
                    // method sees it.
                    final IOruServiceCallback arg0 = IOruServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    final boolean ret = this.registerCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    final IOruServiceCallback arg0 = IOruServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    final boolean ret = this.unregisterCallback(arg0);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the eight start arguments in exactly the order Proxy.start writes
                    // them: address, port, relay flag, session id, function, permanent-acceptance
                    // flag, log list and user id. A mismatch in order or type would shift every
                    // later value.
                    final String arg0 = data.readString();
                    final int arg1 = data.readInt();
                    final boolean arg2 = data.readInt() != 0;
                    final String arg3 = data.readString();
                    final int arg4 = data.readInt();
                    final boolean arg5 = data.readInt() != 0;
                    // A null list written by writeStringList comes back as null here, not as an
                    // empty list.
                    final List<String> arg6 = data.createStringArrayList();
                    final String arg7 = data.readString();
                    final int ret = this.start(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
                    reply.writeNoException();
                    // The int result is written unchanged, with none of the 1/0 boolean encoding
                    // used by the other calls.
                    reply.writeInt(ret);
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    // stop returns nothing, so the reply holds only the no-exception marker.
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_permitRemoteControl: {
                    data.enforceInterface(DESCRIPTOR);
                    // The how value is passed through as a raw int; no range is checked at this
                    // layer.
                    final int arg0 = data.readInt();
                    final boolean ret = this.permitRemoteControl(arg0);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_permitReboot: {
                    data.enforceInterface(DESCRIPTOR);
                    // The permit flag arrives as an int, and any non-zero value counts as true.
                    final boolean arg0 = data.readInt() != 0;
                    final boolean ret = this.permitReboot(arg0);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isRemoteControlCanceled: {
                    data.enforceInterface(DESCRIPTOR);
                    final boolean ret = this.isRemoteControlCanceled();
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;
                }
            }
            // Any other code goes to Binder, which handles its own system codes and returns false
            // for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service runs in another process. Every method follows the same
         * steps: obtain two parcels, write the token and the arguments, transact, read the
         * exception marker and the result, then recycle.
         */
        @SuppressWarnings("synthetic-access")
        private static class Proxy implements IOruService {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean registerCallback(IOruServiceCallback c) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is written as a null binder rather than failing on this
                    // side.
                    _data.writeStrongBinder((c != null) ? c.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean unregisterCallback(IOruServiceCallback c) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // As in registerCallback, a null callback is sent as a null binder.
                    _data.writeStrongBinder((c != null) ? c.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int start(
                    String ipAddress,
                    int port,
                    boolean usesRelay,
                    String sessionId,
                    int activeFunction,
                    boolean acceptsRemoteControlPermanently,
                    List<String> operationLog,
                    String userId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ipAddress);
                    _data.writeInt(port);
                    _data.writeInt(usesRelay ? 1 : 0);
                    _data.writeString(sessionId);
                    _data.writeInt(activeFunction);
                    _data.writeInt(acceptsRemoteControlPermanently ? 1 : 0);
                    // writeStringList accepts null and records it as such, so operationLog may be
                    // null.
                    _data.writeStringList(operationLog);
                    _data.writeString(userId);
                    // A two-way call, so the client blocks for the whole time the service's start
                    // runs.
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                    // The int is returned exactly as the service wrote it.
                    int _res = _reply.readInt();
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Although there is no result, this is still a two-way call: the caller waits
                    // until the service's stop returns, and any exception it wrote is rethrown on
                    // the next line.
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean permitRemoteControl(int how) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // how is written as a single int, which the Stub reads back with readInt.
                    _data.writeInt(how);
                    mRemote.transact(Stub.TRANSACTION_permitRemoteControl, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean permitReboot(boolean permit) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is written as 1 and false as 0 to match the Stub's non-zero check.
                    _data.writeInt(permit ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_permitReboot, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRemoteControlCanceled() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token; the reply carries only the marker and the
                    // flag.
                    mRemote.transact(Stub.TRANSACTION_isRemoteControlCanceled, _data, _reply, 0);
                    _reply.readException();
                    boolean _res = _reply.readInt() != 0;
                    return _res;
                } finally {
                    // Recycled in finally, so the parcels go back to the pool even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

    public boolean registerCallback(IOruServiceCallback c) throws RemoteException;

    public boolean unregisterCallback(IOruServiceCallback c) throws RemoteException;

    /**
     * The Stub subclass in the service implements this, and Proxy forwards to it across processes
     * with the parameters in this same order.
     */
    public int start(
            String ipAddress,
            int port,
            boolean usesRelay,
            String sessionId,
            int activeFunction,
            boolean acceptsRemoteControlPermanently,
            List<String> operationLog,
            String userId) throws RemoteException;

    public void stop() throws RemoteException;

    public boolean permitRemoteControl(int how) throws RemoteException;

    public boolean permitReboot(boolean permit) throws RemoteException;

    public boolean isRemoteControlCanceled() throws RemoteException;

}
