package upnp.router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the home router, a device that is not rebuilt: a UPnP Internet gateway listening
 * on 127.0.0.1 only. It answers the unicast SSDP M-SEARCH on 127.0.0.1:1900 (the port GatewayFinder
 * asks) and, over HTTP, the device description and the SOAP actions that the gateway client
 * (weupnp) sends, keeping the port mappings it is given. The external address is only reported.
 */
public class Router {

    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    private static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final Pattern ARGOMENTO = Pattern.compile("<(New\\w+)>([^<]*)</\\1>");

    /** Le mappature: "TCP 53126" -> "indirizzo interno porta interna descrizione". */
    public final Map<String, String> mappature = new ConcurrentHashMap<String, String>();

    private final String indirizzoEsterno;
    private final HttpServer http;
    private final DatagramSocket ssdp;

    public Router(String indirizzoEsterno) throws IOException {
        this.indirizzoEsterno = indirizzoEsterno;
        InetAddress locale = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(locale, 0), 0);
        // Only this path and /ctl/IPConn are served, so the SCPD documents, the event URLs and the
        // WANCommonInterfaceConfig control URL named in the description get HttpServer's 404,
        // whereas a real gateway serves them.
        http.createContext("/rootDesc.xml", ex -> rispondi(ex, 200, descrizione()));
        http.createContext("/ctl/IPConn", this::comando);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(locale, 1900));
        Thread ascolto = new Thread(this::ascoltaSsdp, "router-ssdp");
        ascolto.setDaemon(true);
        ascolto.start();
    }

    public void close() {
        ssdp.close();
        http.stop(0);
    }

    private void ascoltaSsdp() {
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket richiesta = new DatagramPacket(new byte[1536], 1536);
                ssdp.receive(richiesta);
                String testo = new String(richiesta.getData(), 0, richiesta.getLength(), StandardCharsets.US_ASCII);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(testo);
                if (!testo.startsWith("M-SEARCH") || !st.find()
                        || !(st.group(1).equals(IGD) || st.group(1).equals(WANIP) || st.group(1).equals("ssdp:all")))
                    continue;
                byte[] risposta = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + st.group(1)
                        + "\r\nUSN: uuid:router-127-0-0-1::" + st.group(1)
                        + "\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(risposta, risposta.length, richiesta.getSocketAddress()));
            } catch (IOException e) {
                // socket chiuso: fine dell'ascolto
            }
        }
    }

    private String descrizione() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + IGD + "</deviceType><friendlyName>Router</friendlyName>"
                + "<presentationURL>/</presentationURL><serviceList>"
                + "<service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<controlURL>/ctl/CmnIfCfg</controlURL><eventSubURL>/evt/CmnIfCfg</eventSubURL>"
                + "<SCPDURL>/WANCfg.xml</SCPDURL></service>"
                + "<service><serviceType>" + WANIP + "</serviceType>"
                + "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL>"
                + "<SCPDURL>/WANIPCn.xml</SCPDURL></service>"
                + "</serviceList></device></root>";
    }

    // SOAP: l'azione dall'intestazione SOAPAction, gli argomenti New* dal corpo.
    private void comando(HttpExchange ex) throws IOException {
        String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
        String azione = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
        Map<String, String> arg = new HashMap<String, String>();
        Matcher m = ARGOMENTO.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find())
            arg.put(m.group(1), m.group(2));
        String chiave = arg.get("NewProtocol") + " " + arg.get("NewExternalPort");
        String uscita = "";
        switch (azione) {
            case "GetStatusInfo":
                // A real gateway's GetStatusInfo also returns NewLastConnectionError and
                // NewUptime; here only the status comes back, and it is always Connected.
                uscita = "<NewConnectionStatus>Connected</NewConnectionStatus>";
                break;
            case "GetExternalIPAddress":
                uscita = "<NewExternalIPAddress>" + indirizzoEsterno + "</NewExternalIPAddress>";
                break;
            case "GetSpecificPortMappingEntry":
                if (!mappature.containsKey(chiave)) {
                    errore(ex, 714, "NoSuchEntryInArray");
                    return;
                }
                String[] voce = mappature.get(chiave).split(" ", 3);
                // NewEnabled is always 1 and NewLeaseDuration always 0 here, whatever
                // AddPortMapping was given, where a real gateway reports the stored flag and the
                // lease.
                uscita = "<NewInternalPort>" + voce[1] + "</NewInternalPort><NewInternalClient>" + voce[0]
                        + "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>"
                        + voce[2] + "</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>";
                break;
            case "AddPortMapping":
                // A real gateway answers 718 ConflictInMappingEntry when the port is already
                // mapped to another client; this one overwrites any mapping with the same protocol
                // and external port and ignores NewRemoteHost, NewEnabled and NewLeaseDuration.
                mappature.put(chiave, arg.get("NewInternalClient") + " " + arg.get("NewInternalPort") + " "
                        + arg.get("NewPortMappingDescription"));
                break;
            case "DeletePortMapping":
                if (mappature.remove(chiave) == null) {
                    errore(ex, 714, "NoSuchEntryInArray");
                    return;
                }
                break;
            default:
                errore(ex, 401, "Invalid Action");
                return;
        }
        rispondi(ex, 200, busta("<u:" + azione + "Response xmlns:u=\"" + WANIP + "\">" + uscita
                + "</u:" + azione + "Response>"));
    }

    private void errore(HttpExchange ex, int codice, String descrizione) throws IOException {
        rispondi(ex, 500, busta("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + codice
                + "</errorCode><errorDescription>" + descrizione + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static String busta(String corpo) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + corpo
                + "</s:Body></s:Envelope>";
    }

    private static void rispondi(HttpExchange ex, int codice, String testo) throws IOException {
        byte[] dati = testo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(codice, dati.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(dati);
        }
    }
}
