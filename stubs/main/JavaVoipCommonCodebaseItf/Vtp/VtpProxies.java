package JavaVoipCommonCodebaseItf.Vtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the VTP proxies, well-known
 * hosts and client settings it connects with, kept and read back.
 */
public class VtpProxies {

    private static VtpProxies instance = new VtpProxies();

    private final List<Proxy> proxies = new ArrayList<>();
    private final List<Dns> hosts = new ArrayList<>();
    private final List<Setting> settings = new ArrayList<>();

    public static VtpProxies getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new VtpProxies();
    }

    public void AddProxies(Proxy[] list) {
        proxies.addAll(Arrays.asList(list));
    }

    public void AddWellKnownHosts(Dns[] list) {
        hosts.addAll(Arrays.asList(list));
    }

    public void SetClientSettings(Setting[] list) {
        settings.clear();
        settings.addAll(Arrays.asList(list));
    }

    /** The value of the client setting with the key, or null when none was set. */
    public String GetClientSetting(String key) {
        for (Setting setting : settings) {
            if (setting.getKey().equals(key)) {
                return setting.getValue();
            }
        }
        return null;
    }

    public List<Proxy> GetProxies() {
        return new ArrayList<>(proxies);
    }
}
