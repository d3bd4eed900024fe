/*
 * Declares a Binder IPC interface with a single call, bind, which passes three strings across
 * processes. On the service side, Stub receives incoming transactions in onTransact, unpacks the
 * arguments and calls bind. On the client side, Proxy writes the same arguments into a Parcel and
 * sends them through the remote binder. asInterface chooses between the local object and a new
 * Proxy. Both sides must write and read the interface token and the three strings in the same
 * order.
 */
package com.melvodor.lobi.libnakamap.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INakamapAuthService extends IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements INakamapAuthService
    {
        /**
         * Proxy writes this string as the interface token and onTransact checks it with
         * enforceInterface, so the two sides must use the same value.
         */
        private static final String DESCRIPTOR = "com.melvodor.lobi.libnakamap.auth.INakamapAuthService";

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an INakamapAuthService interface,
         * generating a proxy if needed.
         */
        public static INakamapAuthService asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // When the binder belongs to this process, the local Stub is returned and calls skip
            // marshalling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof INakamapAuthService)))
            {
                return ((INakamapAuthService)iin);
            }
            return new INakamapAuthService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
            // Answers the system's descriptor query without touching any call arguments.
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_bind:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0;
                // Arguments are read in the order Proxy writes them (nonce, callback type,
                // callback); swapping them would pass values to the wrong parameters.
                _arg0 = data.readString();
                String _arg1;
                _arg1 = data.readString();
                String _arg2;
                _arg2 = data.readString();
                this.bind(_arg0, _arg1, _arg2);
                // Writes the success status that the caller's readException consumes.
                reply.writeNoException();
                return true;
            }
            }
            // Codes not handled here go to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements INakamapAuthService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void bind(String mNonce, String mCallbackType, String mCallback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(mNonce);
                    _data.writeString(mCallbackType);
                    _data.writeString(mCallback);
                    // Flags 0 make this a two-way call, so the caller blocks until the service's
                    // onTransact returns a reply.
                    mRemote.transact(Stub.TRANSACTION_bind, _data, _reply, 0);
                    // Rethrows on the caller's side any exception the service wrote into the
                    // reply.
                    _reply.readException();
                }
                finally
                {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The only call code; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_bind = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    public void bind(String mNonce, String mCallbackType, String mCallback) throws RemoteException;
}
