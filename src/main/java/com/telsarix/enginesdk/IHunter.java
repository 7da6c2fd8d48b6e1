/*
 * Defines a Binder interface with one call, hunt, which takes an array of paths and returns a
 * boolean. Stub is the service side: onTransact decodes incoming calls and dispatches them to
 * hunt. asInterface returns the local object in the same process, or else a Proxy that marshals
 * the call across the binder. Default returns false and has no binder.
 */
package com.telsarix.enginesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHunter extends IInterface {


    boolean hunt(String[] paths) throws RemoteException ;

    public static class Default implements IHunter
    {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean hunt(String[] paths)
        {
            return false;
        }
    }

    public static abstract class Stub extends Binder implements IHunter {

        private static final String DESCRIPTOR = "com.telsarix.enginesdk.IHunter";

        /**
         * The Proxy's transact and Stub.onTransact must use this same code for hunt calls to reach
         * the right case.
         */
        static final int TRANSACTION_hunt = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IHunter asInterface(IBinder binder)
        {
            if(binder == null) {
                return null;
            }

            IInterface iInterface =  binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface returns the object only when the binder lives in this process,
            // so the call skips marshalling.
            if((iInterface != null) && (iInterface instanceof IHunter)) {
                return ((IHunter)iInterface);
            }

            return new Proxy(binder);
        }

        /**
         * Only the first non-null implementation is kept; every later call returns false and
         * leaves it unchanged.
         */
        public static boolean setDefaultImpl(IHunter impl)
        {
            if(Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            else
                return false;
        }

        public static IHunter getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            boolean result = false;
            switch(code) {

                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                // The reads mirror what Proxy.hunt writes: the interface token is checked first,
                // then the string array is read. The reply carries a no-exception header followed
                // by 1 or 0.
                case TRANSACTION_hunt: {
                    data.enforceInterface(descriptor);
                    String[] paths = data.createStringArray();
                    result = this.hunt(paths);

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IHunter
        {
            private IBinder mRemote;

            public static IHunter sDefaultImpl;

            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public boolean hunt(String[] paths) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(paths);

                    // When transact returns false and a default implementation is set, the call
                    // goes to that implementation; otherwise the reply is read, and any remote
                    // exception is rethrown by readException.
                    if((mRemote.transact(Stub.TRANSACTION_hunt, data, reply, 0)) || (Stub.getDefaultImpl() == null)) {
                        reply.readException();

                        return (reply.readInt() != 0);
                    }

                    return Stub.getDefaultImpl().hunt(paths);
                }
                finally {
                    // Both parcels are recycled on every path, including after an exception.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
