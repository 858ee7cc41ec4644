package JavaVoipCommonCodebaseItf.Connections;

/**
 * Stand-in for the VoIP engine (see CJavaVoipCommonCodebaseItf): the test overrides of the
 * servers it connects to, kept and read back.
 */
public class Connections {

    public static class TestConnectionServer {
        public boolean use_custom_settings = false;
        public String address = "";
        public boolean overrule_address = false;
        public int port = 0;
        public boolean overrule_port = false;
        public String vtpProxy = "";
        public boolean overrule_vtpProxy = false;
        public boolean ssl = false;
        public boolean vtp = false;
        public boolean overrule_ssl_vtp = false;
    }

    public static class TestServiceProcessor {
        public String address = "";
        public boolean overrule_address = false;
    }

    public static class TestVoipGateway {
        public String address = "";
        public boolean overrule_address = false;
    }

    private static Connections instance = new Connections();

    private TestConnectionServer connectionServer = new TestConnectionServer();
    private TestServiceProcessor serviceProcessor = new TestServiceProcessor();
    private TestVoipGateway voipGateway = new TestVoipGateway();

    public static Connections getInstance() {
        return instance;
    }

    public static void Reset() {
        instance = new Connections();
    }

    public TestConnectionServer GetTestConnectionServer() {
        return connectionServer;
    }

    public TestServiceProcessor GetTestServiceProcessor() {
        return serviceProcessor;
    }

    public TestVoipGateway GetTestVoipGateway() {
        return voipGateway;
    }

    public void SetTestConnectionServer(boolean useCustom, String address, boolean overruleAddress, int port, boolean overrulePort,
                                        String vtpProxy, boolean overruleVtpProxy, boolean ssl, boolean vtp, boolean overruleSslVtp) {
        TestConnectionServer server = new TestConnectionServer();
        server.use_custom_settings = useCustom;
        server.address = address == null ? "" : address;
        server.overrule_address = overruleAddress;
        server.port = port;
        server.overrule_port = overrulePort;
        server.vtpProxy = vtpProxy == null ? "" : vtpProxy;
        server.overrule_vtpProxy = overruleVtpProxy;
        server.ssl = ssl;
        server.vtp = vtp;
        server.overrule_ssl_vtp = overruleSslVtp;
        connectionServer = server;
    }

    public void SetTestServiceProcessor(boolean useCustom, String address, boolean overruleAddress) {
        TestServiceProcessor processor = new TestServiceProcessor();
        processor.address = address == null ? "" : address;
        processor.overrule_address = overruleAddress;
        serviceProcessor = processor;
    }

    public void SetTestVoipGateway(boolean useCustom, String address, boolean overruleAddress) {
        TestVoipGateway gateway = new TestVoipGateway();
        gateway.address = address == null ? "" : address;
        gateway.overrule_address = overruleAddress;
        voipGateway = gateway;
    }
}
