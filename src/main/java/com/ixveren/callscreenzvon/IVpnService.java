/*
 * Binder interface through which a client can ask a service whether it is running and tell it to
 * stop, inside one process or across processes. Stub is the service side: it unpacks each incoming
 * transaction by code and calls the concrete isRunning or stop. Proxy is the client side: it
 * writes the descriptor token, sends the matching code and reads the reply. Both sides must agree
 * on the descriptor and on codes 1 and 2.
 */
package com.ixveren.callscreenzvon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVpnService extends IInterface {
  boolean isRunning() throws RemoteException;

  void stop() throws RemoteException;

  public static abstract class Stub extends Binder implements IVpnService {
    public Stub() {
      this.attachInterface(this, "com.ixveren.callscreenzvon.IVpnService");
    }

    public static IVpnService asInterface(IBinder binder) {
      if(binder == null) {
        return null;
      } else {
        IInterface localInterface = binder.queryLocalInterface("com.ixveren.callscreenzvon.IVpnService");
        // A local hit means the service lives in this process, so it is returned as is and calls
        // are plain method calls. Otherwise the binder is wrapped in a Proxy that marshals each
        // call.
        return localInterface != null && localInterface instanceof IVpnService? (IVpnService)localInterface: new IVpnService.Stub.Proxy(binder);
      }
    }

    public static IVpnService getDefaultImpl() {
      return IVpnService.Stub.Proxy.defaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Code 1 maps to isRunning and code 2 to stop. INTERFACE_TRANSACTION answers with the
      // descriptor, and any other code goes to Binder's default handling.
      if(code != 1) {
        if(code != 2) {
          if(code != IBinder.INTERFACE_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
          } else {
            reply.writeString("com.ixveren.callscreenzvon.IVpnService");
            return true;
          }
        } else {
          data.enforceInterface("com.ixveren.callscreenzvon.IVpnService");
          this.stop();
          reply.writeNoException();
          return true;
        }
      } else {
        data.enforceInterface("com.ixveren.callscreenzvon.IVpnService");
        boolean running = this.isRunning();
        reply.writeNoException();
        // The boolean travels as an int, 1 for true and 0 for false, after the exception header
        // that readException on the proxy consumes first.
        int runningFlag;
        if(running) {
          runningFlag = 1;
        } else {
          runningFlag = 0;
        }

        reply.writeInt(runningFlag);
        return true;
      }
    }

    private static class Proxy implements IVpnService {
      public static IVpnService defaultImpl;
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public boolean isRunning() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.ixveren.callscreenzvon.IVpnService");
          // Flag 0 makes this a blocking call that waits for the reply. When transact reports the
          // code unhandled and a default implementation is set, the call is delegated to it
          // instead.
          if(this.remote.transact(1, data, reply, 0) || IVpnService.Stub.getDefaultImpl() == null) {
            reply.readException();
            return reply.readInt() != 0;
          }

          return IVpnService.Stub.getDefaultImpl().isRunning();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void stop() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("com.ixveren.callscreenzvon.IVpnService");
          if(this.remote.transact(2, data, reply, 0) || IVpnService.Stub.getDefaultImpl() == null) {
            reply.readException();
            return;
          }

          IVpnService.Stub.getDefaultImpl().stop();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
