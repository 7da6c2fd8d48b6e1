/*
 * Defines a Binder IPC contract with two calls, a version query and an integer command, each
 * carrying an optional ReportData. Stub.asInterface turns an IBinder into this interface: it
 * yields the registered local object when the binder lives in the same process, and a RemoteProxy
 * otherwise. The proxy flattens arguments into a Parcel, and the service-side Stub.onTransact
 * reads them back in the same order and calls the abstract methods. A process-wide default
 * implementation held in RemoteProxy.sDefaultImpl answers proxy calls whose transact returns
 * false.
 */
package com.telsarix.enginesdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReportServiceInterface extends IInterface {
    abstract class Stub extends Binder implements IReportServiceInterface {
        /**
         * Interface token written first into every request and checked by enforceInterface on
         * receipt; both ends must use the identical string, or enforceInterface throws
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.telsarix.enginesdk.IReportServiceInterface";
        /**
         * Transaction codes shared by proxy and stub; changing either value breaks callers built
         * against the other side.
         */
        static final int TRANSACTION_doCommand = 2;
        static final int TRANSACTION_getSDKVersion = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        @SuppressWarnings({ "this-escape" })
        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface on the same binder
            // returns it, letting asInterface skip the proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** @noinspection UnusedReturnValue*/
        public static boolean setDefaultImpl(IReportServiceInterface iReportServiceInterface)
        {
            // Set-once: only the first non-null implementation is kept; a later call or a null
            // argument returns false and leaves the stored one unchanged.
            if (Stub.RemoteProxy.sDefaultImpl == null &&  iReportServiceInterface != null) {
                Stub.RemoteProxy.sDefaultImpl = iReportServiceInterface;
                return true;
            }
            else {
                return false;}
        }

        public static IReportServiceInterface getDefaultImpl()
        {
            return Stub.RemoteProxy.sDefaultImpl;
        }

        public static IReportServiceInterface asInterface(IBinder iBinder)
        {
            // A null binder yields null rather than a proxy.
            if (iBinder == null) {
                return null; }
            else {
                // Returns the local object for same-process binders; any other binder, or a local
                // object of another type, gets a new proxy wrapping it.
                IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof IReportServiceInterface)
                    ? (IReportServiceInterface)iInterface
                    : new Stub.RemoteProxy(iBinder);
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel fromMsg, Parcel toMsg, int flags)
            throws RemoteException
        {
            int returnValue;
            switch (code) {
                case TRANSACTION_getSDKVersion:
                    // Rejects a parcel whose leading token is not DESCRIPTOR before any argument
                    // is read.
                    fromMsg.enforceInterface(DESCRIPTOR);
                    // An int flag precedes the optional ReportData: 0 means null, and any other
                    // value means a ReportData follows, as the proxy writes it.
                    ReportData data0 = (fromMsg.readInt() != 0)
                        ? ReportData.CREATOR.createFromParcel(fromMsg)
                        : null;
                    String versionString = this.getSDKVersion(data0);
                    toMsg.writeNoException();
                    // The reply layout is the no-exception header and then the string; the proxy
                    // reads them in that order.
                    toMsg.writeString(versionString);
                    return true;

                case TRANSACTION_doCommand:
                    fromMsg.enforceInterface(DESCRIPTOR);
                    int cmdIntArg = fromMsg.readInt();
                    ReportData data1 = (fromMsg.readInt() != 0)
                        ? ReportData.CREATOR.createFromParcel(fromMsg)
                        : null;
                    returnValue = this.doCommand(cmdIntArg, data1);
                    toMsg.writeNoException();
                    toMsg.writeInt(returnValue);
                    return true;

                // Answers the framework's descriptor query with DESCRIPTOR.
                case INTERFACE_TRANSACTION:
                    toMsg.writeString(DESCRIPTOR);
                    return true;

                default:
                    // Other codes, including system ones, are left to Binder's own handling.
                    return super.onTransact(code, fromMsg, toMsg, flags);
            }
        }

        private static class RemoteProxy implements IReportServiceInterface {
            /**
             * Process-wide fallback set through Stub.setDefaultImpl; both proxy methods read it
             * when transact reports failure.
             */
            public static IReportServiceInterface sDefaultImpl;
            /**
             * Remote binder that every call is sent through; asBinder also returns it.
             */
            private IBinder mRemote;

            RemoteProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return this.mRemote;
            }

            @Override
            public String getSDKVersion(ReportData data) throws RemoteException
            {
                String versionString;
                // Both parcels come from the pool and are recycled in finally, even on the early
                // fallback return or an exception.
                Parcel toMsg = Parcel.obtain();
                Parcel fromMsg = Parcel.obtain();

                try {
                    toMsg.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        // Writes 1, the value of this constant, as the marker the stub checks for
                        // non-zero, then the fields of data.
                        toMsg.writeInt(TRANSACTION_getSDKVersion);
                        data.writeToParcel(toMsg, 0);
                    } else {
                        toMsg.writeInt(0);
                    }

                    boolean success = this.mRemote.transact(TRANSACTION_getSDKVersion, toMsg, fromMsg, 0);
                    // When transact returns false and a default is set, the call goes to the
                    // default; with no default, the reply is read as below.
                    if (!success && IReportServiceInterface.Stub.getDefaultImpl() != null) {
                        return IReportServiceInterface.Stub.getDefaultImpl().getSDKVersion(data);
                    }

                    // Rethrows an exception the service side wrote into the reply; otherwise it
                    // consumes the header so readString gets the version.
                    fromMsg.readException();
                    versionString = fromMsg.readString();
                }
                finally {
                    fromMsg.recycle();
                    toMsg.recycle();
                }

                return versionString;
            }

            @Override
            public int doCommand(int commandId, ReportData data) throws RemoteException
            {
                int returnValue;
                Parcel toMsg = Parcel.obtain();
                Parcel fromMsg = Parcel.obtain();

                try {
                    toMsg.writeInterfaceToken(DESCRIPTOR);
                    // The command id goes ahead of the presence flag because onTransact reads it
                    // first.
                    toMsg.writeInt(commandId);
                    if (data != null) {
                        // Same marker value 1 as in getSDKVersion.
                        toMsg.writeInt(TRANSACTION_getSDKVersion);
                        data.writeToParcel(toMsg, 0);
                    } else {
                        toMsg.writeInt(0);
                    }

                    boolean success = this.mRemote.transact(TRANSACTION_doCommand, toMsg, fromMsg, 0);
                    if (!success && IReportServiceInterface.Stub.getDefaultImpl() != null) {
                        return IReportServiceInterface.Stub.getDefaultImpl().doCommand(commandId, data);
                    }

                    fromMsg.readException();
                    returnValue = fromMsg.readInt();
                }
                finally {
                    fromMsg.recycle();
                    toMsg.recycle();
                }

                return returnValue;
            }
        }
    }

    /**
     * Implementation with no binder that returns null for the version and 0 for every command.
     */
    class Default implements IReportServiceInterface {
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public String getSDKVersion(ReportData data)
        {
            return null;
        }

        @Override
        public int doCommand(int commandId, ReportData data)
        {
            return 0;
        }
    }

    String getSDKVersion(ReportData data) throws RemoteException;

    int doCommand(int commandId, ReportData data) throws RemoteException;
}
