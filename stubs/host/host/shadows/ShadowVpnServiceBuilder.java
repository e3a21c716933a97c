// Stand-in for the system's side of a VpnService (the tun device and the VPN network the system
// brings up for it), which the Robolectric host lacks: there, VpnService.Builder.establish() returns
// null (the VPN manager binder is a fake) and no VPN network ever appears. This shadow hands out a
// file descriptor for the tunnel and adds a network with TRANSPORT_VPN to Robolectric's
// ConnectivityManager, whose registered callbacks see it come up (on the main looper); when the
// tunnel descriptor is closed the network is lost and removed again.
package host.shadows;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final AtomicInteger NEXT_NET_ID = new AtomicInteger(1000);

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = Shadows.shadowOf(cm);
        Network network = ShadowNetwork.newInstance(NEXT_NET_ID.getAndIncrement());

        // The tunnel is a plain temporary file rather than a tun device, so no packets are routed
        // into or out of it.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE,
                new Handler(Looper.getMainLooper()), e -> {
                    // capabilities without TRANSPORT_VPN: the callbacks that had the network lose it
                    shadowCm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
                    shadowCm.removeNetwork(network);
                    tun.delete();
                });

        shadowCm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadowCaps = Shadows.shadowOf(capabilities);
        shadowCaps.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowCaps.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        shadowCaps.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        shadowCm.setNetworkCapabilities(network, capabilities);
        return fd;
    }
}
