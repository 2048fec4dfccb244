/*
 * Exercises network play over loopback. One side is a real TorneoActivity acting as server or
 * client. The other side is the project's TcpClient, a plain socket seat (Posto) or a fake
 * ServerSocket the test answers by hand. Each seat is found through the shadow NSD manager by the
 * service name "BCA_<n>_<seat>", where n is the number the server prints in its info text. Hands,
 * decks and the connection live in the VG singleton, so every activity and socket a test opens is
 * recorded and torn down after it. Waits go through attendi, which idles the main looper until a
 * condition holds or 10 seconds pass.
 */
package it.dalnevia.burracoconamici;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import app.portmap.TcpClient;
import game.bluetooth.GameMessage;
import it.dalnevia.burracoconamici.Activity.TorneoActivity;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gioco in rete su 127.0.0.1. Un lato gira come TorneoActivity (server o client), l'altro con le
 * classi di trasporto del progetto (TcpClient) o con un socket semplice che parla GameMessage:
 * due activity insieme condividerebbero l'unico VG.
 */
@RunWith(RobolectricTestRunner.class)
public class RetePartitaTest {

    /**
     * Sockets, server sockets and Posto seats to close after the test, added as each is opened.
     */
    private final List<AutoCloseable> daChiudere = new ArrayList<>();
    /**
     * Every activity started through avvia, in start order, so a test can destroy one early with
     * aperte.get(i).
     */
    private final List<ActivityController<?>> aperte = new ArrayList<>();

    @After
    public void chiudi() throws Exception {
        // Activities are torn down before the sockets are closed. The isDestroyed check skips
        // those a test already destroyed itself.
        for (ActivityController<?> c : aperte) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        for (AutoCloseable c : daChiudere) c.close();
    }

    // ---------------------------------------------------------------- lavori

    @Test
    public void ilServerWifiRegistraUnServizioPerPostoEAccetta() throws Exception {
        // Type 1 opens the tournament screen as the server, with the Wi-Fi connection chosen.
        TorneoActivity server = avviaTorneo(1);
        clic(server, R.id.buttonStartServer);
        // With no connected Wi-Fi network the start fails and the button stays enabled, so the
        // same click works again once wifi(true) is set.
        attendi(() -> info(server).contains("ERRORE server: Wifi NON connessa"));
        assertTrue(server.findViewById(R.id.buttonStartServer).isEnabled());

        wifi(true);
        clic(server, R.id.buttonStartServer);
        attendi(() -> info(server).contains("PRONTO."));
        // n comes from "PRONTO. (n)" and is shared by all three seat services of this start.
        String n = numeroServizi(server);
        // Each of the three seats has its own registered service, and the port of each accepts a
        // TCP connection.
        for (String posto : new String[]{"Sinistra", "Destra", "Compagno"}) {
            int porta = portaServizio(n, posto);
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), porta)) {
                assertTrue(s.isConnected());
            }
        }
        clic(server, R.id.buttonStopServer);
        // Stopping unregisters the seat services, so the lookup by name finds no listener.
        assertNull(registrato(n, "Sinistra"));

        // due giocatori: solo il posto a sinistra
        ((RadioButton) server.findViewById(R.id.radio_dueGiocatoriServer)).setChecked(true);
        clic(server, R.id.buttonStartServer);
        // With two players the ready text is "SX OK (n)" instead of "PRONTO. (n)", and only the
        // left seat is registered.
        attendi(() -> info(server).contains("SX OK ("));
        Matcher m = Pattern.compile("SX OK \\((\\d+)\\)").matcher(info(server));
        assertTrue(m.find());
        assertNotNull(registrato(m.group(1), "Sinistra"));
        assertNull(registrato(m.group(1), "Destra"));
        assertNull(registrato(m.group(1), "Compagno"));
    }

    @Test
    public void lHandshakeScambiaVersioneENomeERifiutaLeAltreVersioni() throws Exception {
        wifi(true);
        // A two-player server, so only the Sinistra seat exists.
        TorneoActivity server = avviaServer(false);
        int porta = portaServizio(numeroServizi(server), "Sinistra");

        // versione diversa: il server risponde con la sua 23 e chiude
        try (Posto vecchio = new Posto(porta, 2, 22, "Vecchio")) {
            assertEquals(23, vecchio.risposta.version);
            attendi(() -> vecchio.chiuso);
        }
        // A player rejected for its version never has its name shown in the info text.
        assertFalse(info(server).contains("Vecchio"));
        // il posto è riaperto quando il server rimette la porta in ascolto (un nuovo starter)
        java.lang.reflect.Field starter = game.bluetooth.BluetoothServer.class.getDeclaredField("thirdStarter");
        starter.setAccessible(true);
        attendi(() -> starter.get(VG.getInstance().connection) != null);

        // il posto si riapre: un client del progetto si collega
        List<Message> ricevuti = new ArrayList<>();
        // Seat 2 is the left seat, matching the Sinistra port. Every message the client posts is
        // copied into ricevuti.
        TcpClient client = new TcpClient(RuntimeEnvironment.getApplication(), raccoglitore(ricevuti), 2, "Anna", "127.0.0.1", porta);
        client.connect();
        attendi(() -> info(server).contains("Arrivata connessione da "));
        assertTrue(info(server), info(server).contains("(Anna)"));
        assertTrue(info(server).contains("TUTTI connessi"));
        // arg2 is 1 here and 0 in the version-mismatch case below, so it separates a completed
        // handshake from a refused one.
        assertEquals(1, ricevuti.get(0).what);
        assertEquals(1, ricevuti.get(0).arg2);
        client.disconnect();

        // lato client: un server con un'altra versione viene rifiutato con il suo messaggio
        ServerSocket finto = serverFinto();
        List<Message> esiti = new ArrayList<>();
        // Seat 0 is the partner seat, and the hello read below must carry that seat and the player
        // name as payload.
        new TcpClient(RuntimeEnvironment.getApplication(), raccoglitore(esiti), 0, "Bea", "127.0.0.1", finto.getLocalPort()).connect();
        try (Socket s = finto.accept()) {
            GameMessage hello = leggi(s);
            assertEquals(0, hello.playerId);
            assertEquals(23, hello.version);
            assertEquals("Bea", hello.payload);
            // Answering with version 24 against the client's 23 forces the mismatch.
            GameMessage risposta = new GameMessage(0, 3);
            risposta.version = 24;
            s.getOutputStream().write(risposta.toJson().getBytes());
            attendi(() -> !esiti.isEmpty());
        }
        Message esito = esiti.get(0);
        assertEquals(0, esito.arg2);
        // obj holds the message bytes and arg1 their length. raccoglitore cloned the array, so it
        // is still readable here.
        assertTrue(new String((byte[]) esito.obj, 0, esito.arg1).contains("INCOMPATIBILI (Server: '24' Io: '23')"));
    }


    @Test
    public void laDistribuzioneArrivaAiClientCheRicostruisconoLoStessoTavolo() throws Exception {
        TorneoActivity server = avviaServer(true);
        // The three Posto seats connect, and the shuffle button turning enabled marks the table as
        // complete.
        Posto[] posti = collegaTutti(server);
        clic(server, R.id.buttonMischiaLeCarteServer);
        clic(server, R.id.buttonDaiLeCarteServer);
        GameMessage mazzo = null;
        for (Posto p : posti) {
            // Each seat receives a type 1 message with all 108 card codes. The last one is kept so
            // it can be replayed to a real client.
            mazzo = p.prossimo();
            assertEquals(1, mazzo.messageType);
            assertEquals(108, mazzo.deckToDraw.size());
        }
        // On the server, player1Hand is the server's own hand and player3Hand is the left seat's
        // hand.
        List<Integer> manoServer = codici(VG.getInstance().player1Hand);
        List<Integer> manoSinistra = codici(VG.getInstance().player3Hand);
        assertEquals(11, manoSinistra.size());
        // The server activity is destroyed before a client activity starts, because both would
        // share VG.
        aperte.get(0).pause().stop().destroy();

        // il client a sinistra riceve lo stesso messaggio e ricostruisce il tavolo dal suo punto di vista
        ServerSocket finto = serverFinto();
        // The client joins seat "S" through the invite settings, and accettaClient checks that its
        // hello names seat 2.
        TorneoActivity client = avviaClientInvito(finto.getLocalPort(), "S");
        Socket s = accettaClient(finto, client, 2);
        s.getOutputStream().write(mazzo.toJson().getBytes());
        attendi(() -> VG.getInstance().player1Hand != null && VG.getInstance().player1Hand.size() == 11);
        attendi(() -> client.findViewById(R.id.nomeGiocatoreDx).getVisibility() == android.view.View.VISIBLE);
        // The client rotates the table around itself: its own hand is the left seat's hand, and
        // the server's hand appears as player4Hand.
        assertEquals(manoSinistra, codici(VG.getInstance().player1Hand));
        assertEquals(manoServer, codici(VG.getInstance().player4Hand));
        // The right-hand label shows the server player's name with one letter per line.
        assertEquals("M\na\nr\ni\no", ((TextView) client.findViewById(R.id.nomeGiocatoreDx)).getText().toString());
        // For the left seat, the partner is whoever connected on the right seat.
        assertEquals("Bea", ((TextView) client.findViewById(R.id.nomeGiocatoreCompagno)).getText().toString());

        // il compagno del server (alla mia sinistra) cade: bordi rossi e tavolo fermo, poi torna
        s.getOutputStream().write(new GameMessage(8, 0).toJson().getBytes());
        attendi(() -> !client.findViewById(R.id.mazzetto).isEnabled());
        assertEquals(R.drawable.bordi_pila_sx_disconnesso, sfondo(client, R.id.sxLayout));
        s.getOutputStream().write(new GameMessage(9, 0).toJson().getBytes());
        attendi(() -> client.findViewById(R.id.mazzetto).isEnabled());
        assertEquals(R.drawable.bordi_pila_sx_non_tocca_a_lui, sfondo(client, R.id.sxLayout));
    }

    @Test
    public void leMosseDeiClientValgonoSulServerEPassanoAgliAltriTranneChiLeFa() throws Exception {
        TorneoActivity server = avviaServer(true);
        ((RadioButton) server.findViewById(R.id.radio_iniziaSx)).setChecked(true);
        Posto[] posti = collegaTutti(server);
        clic(server, R.id.buttonMischiaLeCarteServer);
        clic(server, R.id.buttonDaiLeCarteServer);
        for (Posto p : posti) assertEquals(1, p.prossimo().messageType);
        Posto compagno = posti[0], destra = posti[1], sinistra = posti[2];

        // tocca alla sinistra: il server non puo' pescare
        int mazzetto = VG.getInstance().workingDeck.size();
        clic(server, R.id.mazzetto);
        assertEquals(mazzetto, VG.getInstance().workingDeck.size());
        assertEquals(11, VG.getInstance().player1Hand.size());

        // Type 2 from seat 2 is a draw. The server applies it to the left hand, taking it from 11
        // to 12 cards.
        GameMessage pesca = new GameMessage(2, 2);
        sinistra.manda(pesca);
        attendi(() -> VG.getInstance().player3Hand.size() == 12);
        // The card at index 4 is discarded. Its code travels in the version field of a type 3
        // message.
        int scarto = VG.getInstance().player3Hand.get(4).getCodice();
        GameMessage scarta = new GameMessage(3, 2);
        scarta.version = scarto;
        sinistra.manda(scarta);
        attendi(() -> VG.getInstance().player3Hand.size() == 11);
        // The partner and the right seat each receive the draw and then the discard, with the same
        // card code.
        for (Posto p : new Posto[]{compagno, destra}) {
            assertEquals(2, p.prossimo().messageType);
            GameMessage m = p.prossimo();
            assertEquals(3, m.messageType);
            assertEquals(scarto, m.version);
        }

        // ora il compagno raccoglie gli scarti (la prima carta scoperta e quella appena scartata)
        assertTrue(VG.getInstance().game.kind.isCompagnoTurn());
        compagno.manda(new GameMessage(4, 0));
        // Eleven cards plus the two discard-pile cards gives 13.
        attendi(() -> VG.getInstance().player2Hand.size() == 13);
        assertTrue(codici(VG.getInstance().player2Hand).contains(scarto));
        assertEquals(4, destra.prossimo().messageType);
        // la sinistra non riceve indietro le sue mosse: il prossimo messaggio e' la raccolta
        GameMessage m = sinistra.prossimo();
        assertEquals(4, m.messageType);
        // playerId 0 names the partner as the one who took the discards.
        assertEquals(0, m.playerId);
    }

    @Test
    public void unClientCadutoFermaGliAltriERientraConLoStatoDelTavolo() throws Exception {
        TorneoActivity server = avviaServer(true);
        Posto[] posti = collegaTutti(server);
        int portaDestra = portaServizio(numeroServizi(server), "Destra");
        clic(server, R.id.buttonMischiaLeCarteServer);
        clic(server, R.id.buttonDaiLeCarteServer);
        for (Posto p : posti) assertEquals(1, p.prossimo().messageType);

        // Closing seat 1 (right) makes the server send type 8 naming player 1 to the other two
        // seats.
        posti[1].close();
        for (Posto p : new Posto[]{posti[0], posti[2]}) {
            GameMessage m = p.prossimo();
            assertEquals(8, m.messageType);
            assertEquals(1, m.playerId);
        }
        attendi(() -> !server.findViewById(R.id.mazzetto).isEnabled());
        // The server shows the right pile as disconnected while play is blocked.
        assertEquals(R.drawable.bordi_pila_dx_disconnesso, sfondo(server, R.id.dxLayout));

        // Reconnecting on the same port retries until the server listens there again.
        Posto rientro = attendiPosto(portaDestra, 1, "Carlo");
        // Type 6 carries the table state for seat 1: its hand, which is the server's player4Hand,
        // and the draw pile in the same order.
        GameMessage stato = rientro.prossimo();
        assertEquals(6, stato.messageType);
        assertEquals(1, stato.playerId);
        assertEquals(codici(VG.getInstance().player4Hand), stato.rightDeck);
        assertEquals(codici(VG.getInstance().workingDeck), stato.deckToDraw);
        // The other seats receive type 9, and the server enables its draw pile again.
        for (Posto p : new Posto[]{posti[0], posti[2]}) assertEquals(9, p.prossimo().messageType);
        attendi(() -> server.findViewById(R.id.mazzetto).isEnabled());

        // il comando speciale %1^ segna il posto e fa ripartire lo stato
        assertFalse(VG.getInstance().connection.isSecondConnected());
        // It is written as raw text outside any JSON message. The server answers with another type
        // 6.
        rientro.socket.getOutputStream().write("%1^".getBytes());
        assertEquals(6, rientro.prossimo().messageType);
        assertTrue(VG.getInstance().connection.isSecondConnected());
    }

    @Test
    public void leMosseDelServerValgonoSulClientESoloChiHaIlTurnoGioca() throws Exception {
        ServerSocket finto = serverFinto();
        TorneoActivity client = avviaClientInvito(finto.getLocalPort(), "S");
        Socket s = accettaClient(finto, client, 2);
        // The test builds the full deck in VG itself so that it can send those codes as the deck
        // to draw.
        VG.getInstance().prepareDeck(client, client);
        GameMessage mazzo = new GameMessage(1, 3);
        mazzo.roundNumber = 2;
        mazzo.deckToDraw = codici(VG.getInstance().fullDeck);
        mazzo.serverName = "Mario";
        mazzo.leftName = "Anna";
        s.getOutputStream().write(mazzo.toJson().getBytes());
        attendi(() -> VG.getInstance().player3Hand != null && VG.getInstance().player3Hand.size() == 11
                && client.findViewById(R.id.nomeGiocatoreSx).getVisibility() == android.view.View.VISIBLE);
        // After this deal the left player holds the turn, so the client's own draw below must do
        // nothing.
        assertTrue(VG.getInstance().game.kind.isSinistraTurn());

        // non tocca a me: il tocco sul mazzetto non pesca e non manda nulla
        clic(client, R.id.mazzetto);
        assertEquals(11, VG.getInstance().player1Hand.size());

        // The fake server relays a draw by the left player, taking its hand from 11 to 12.
        s.getOutputStream().write(new GameMessage(2, 3).toJson().getBytes());
        attendi(() -> VG.getInstance().player3Hand.size() == 12);
        // A run of three found in the left hand is sent as a type 5 meld, leaving the left hand
        // with 9 cards.
        ArrayList<Integer> scala = scala(VG.getInstance().player3Hand);
        GameMessage calata = new GameMessage(5, 3);
        calata.tempCards = scala;
        calata.roundNumber = 0;
        s.getOutputStream().write(calata.toJson().getBytes());
        attendi(() -> VG.getInstance().player3Hand.size() == 9);
        ViewGroup pileAvversarie = client.findViewById(R.id.fasciaCentraleLayoutAvversari);
        // The first pile in the opponents' meld area must now hold three card views.
        assertEquals(3, ((ViewGroup) ((ViewGroup) ((ViewGroup) pileAvversarie.getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildCount());
        GameMessage scarta = new GameMessage(3, 3);
        // Discarding the first card ends the left player's turn and makes it the client's turn,
        // with the left hand at 8.
        scarta.version = VG.getInstance().player3Hand.get(0).getCodice();
        s.getOutputStream().write(scarta.toJson().getBytes());
        attendi(() -> VG.getInstance().game.kind.isMyTurn());
        assertEquals(8, VG.getInstance().player3Hand.size());

        // Now the draw takes effect locally. It is sent to the server as type 2 from seat 2, with
        // the drawn card's code in version.
        clic(client, R.id.mazzetto);
        assertEquals(12, VG.getInstance().player1Hand.size());
        GameMessage mia = leggi(s);
        assertEquals(2, mia.messageType);
        assertEquals(2, mia.playerId);
        assertTrue(codici(VG.getInstance().player1Hand).contains(mia.version));
    }


    @Test
    public void ilClientWifiSceglieIlServizioDelSuoPostoESiCollega() throws Exception {
        wifi(true);
        // Type 2 opens the screen as a client, and the left seat with Wi-Fi is chosen below.
        TorneoActivity client = avviaTorneo(2);
        ((RadioButton) client.findViewById(R.id.radioSinistra)).setChecked(true);
        ((RadioButton) client.findViewById(R.id.radio_connessioneClient_Wifi)).setChecked(true);
        clic(client, R.id.buttonStartClient);
        android.app.DialogFragment scansione = (android.app.DialogFragment) client.getFragmentManager().findFragmentByTag("Scansione dispositivo Wifi");
        scansione.getDialog().findViewById(R.id.BtDiscoverScanButton).performClick();
        // The scan button in the dialog started an NSD discovery for "_http._tcp.", and the test
        // feeds found services to its listener.
        NsdManager.DiscoveryListener ricerca = nsd().getDiscoveryListeners("_http._tcp.").get(0);
        // Of these three services only BCA_7_Sinistra matches both the chosen seat and the naming
        // scheme, so the list shows one entry.
        for (String nome : new String[]{"BCA_7_Destra", "Altro_Sinistra", "BCA_7_Sinistra"}) {
            NsdServiceInfo trovato = new NsdServiceInfo();
            trovato.setServiceName(nome);
            trovato.setServiceType("_http._tcp.");
            ricerca.onServiceFound(trovato);
        }
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView lista = scansione.getDialog().findViewById(R.id.BtDiscoverListaDevice);
        assertEquals(1, lista.getAdapter().getCount());
        lista.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        NsdServiceInfo scelto = new NsdServiceInfo();
        scelto.setServiceName("BCA_7_Sinistra");
        scelto.setServiceType("_http._tcp.");
        // Picking the entry started a resolve. Answering it with the fake server's loopback port
        // makes the client connect there.
        NsdManager.ResolveListener risolvi = nsd().getResolveListeners(scelto).get(0);
        ServerSocket finto = serverFinto();
        scelto.setHost(InetAddress.getLoopbackAddress());
        scelto.setPort(finto.getLocalPort());
        risolvi.onServiceResolved(scelto);
        accettaClient(finto, client, 2);
        assertTrue(VG.getInstance().networkHandler instanceof net.quaretor.NsdResolveClient);
    }

    @Test
    public void lInvitoPortaAlMenuECollegaIlClientAlServer() throws Exception {
        TorneoActivity server = avviaTorneo(1);
        ServerSocket finto = serverFinto();
        // A public address and the activity's handler, read by reflection, let the test build an
        // internet port-mapping server by hand, with its west port pointing at the fake server.
        VG.getInstance().publicAddress = (java.net.Inet4Address) InetAddress.getByName("127.0.0.1");
        java.lang.reflect.Field campo = TorneoActivity.class.getDeclaredField("gestoreMessaggi");
        campo.setAccessible(true);
        Handler gestore = (Handler) campo.get(server);
        app.portmap.PortMappingServer internet = new app.portmap.PortMappingServer(server, gestore, 2);
        internet.westPort = finto.getLocalPort();
        VG.getInstance().connection = internet;
        // Sent straight to the activity's handler. Afterwards the right-seat invite button is
        // gone.
        gestore.obtainMessage(2, 6, 0, "pronto".getBytes()).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, server.findViewById(R.id.buttonInvitoDx).getVisibility());

        // With the flag off the invite goes through a generic share chooser. With it on, the
        // intent targets one specific app package.
        VG.getInstance().whatsAppInvites = false;
        clic(server, R.id.buttonInvitoSx);
        Intent scelta = shadowOf(server).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        VG.getInstance().whatsAppInvites = true;
        clic(server, R.id.buttonInvitoSx);
        Intent invito = shadowOf(server).getNextStartedActivity();
        assertEquals("com.whatsapp", invito.getPackage());
        Matcher url = Pattern.compile("https://\\S+").matcher(invito.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(url.find());
        VG.getInstance().connection = null;

        // link rifiutati: chiave sbagliata, indirizzo corto, porta mancante, posto di due lettere
        int porta = finto.getLocalPort() - 100;
        for (String cattivo : new String[]{link("127.0.0.1", "&port=" + porta, "S") + "1", link("1.2.3.4", "&port=" + porta, "S"),
                link("127.0.0.1", "", "S"), link("127.0.0.1", "&port=" + porta, "SX")})
            assertNull(cattivo, apriLink(cattivo));
        // The invite the server sent equals the helper's loopback link, so both compute the key
        // the same way.
        assertEquals(url.group(), link("127.0.0.1", "&port=" + porta, "S"));
        Intent menu = apriLink(url.group());
        assertEquals(finto.getLocalPort(), menu.getIntExtra("PORTA", 0));

        // Opened with the menu intent, the start screen hides the other tournament buttons and
        // offers only joining the invite.
        InizioActivity inizio = avvia(InizioActivity.class, menu);
        assertEquals(android.view.View.GONE, inizio.findViewById(R.id.buttonTorneoTest).getVisibility());
        assertEquals(android.view.View.GONE, inizio.findViewById(R.id.buttonTorneoServer).getVisibility());
        TextView unisciti = inizio.findViewById(R.id.buttonTorneoClient);
        assertEquals("Connettiti all'invito", unisciti.getText().toString());
        unisciti.performClick();
        Intent torneo = shadowOf(inizio).getNextStartedActivity();
        // Joining starts the tournament screen as a client, which then connects to the fake
        // server.
        assertEquals(2, torneo.getIntExtra("TipoTorneo", 0));
        TorneoActivity client = avvia(TorneoActivity.class, torneo);
        accettaClient(finto, client, 2);
        assertTrue(VG.getInstance().networkHandler instanceof TcpClient);
    }

    @Test
    public void fermareServerEClientEPerdereIlServer() throws Exception {
        TorneoActivity server = avviaServer(false);
        String n = numeroServizi(server);
        int porta = portaServizio(n, "Sinistra");
        clic(server, R.id.buttonStopServer);
        assertNull(registrato(n, "Sinistra"));
        assertTrue(info(server).contains("Annullato server"));
        // Connecting must be refused, because stopping the server closed the listening socket.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), porta)) {
            throw new AssertionError("la porta ascolta ancora");
        } catch (java.net.ConnectException atteso) {
        }
        // The server activity is destroyed before a client starts, since both would use VG.
        aperte.get(0).pause().stop().destroy();

        ServerSocket finto = serverFinto();
        TorneoActivity client = avviaClientInvito(finto.getLocalPort(), "S");
        Socket s = accettaClient(finto, client, 2);
        clic(client, R.id.buttonStopClient);
        // Stopping the client closes its socket, so the fake server reads end of stream.
        assertEquals(-1, s.getInputStream().read());
        assertNull(VG.getInstance().networkHandler);
        assertTrue(client.findViewById(R.id.buttonStartClient).isEnabled());
        aperte.get(1).pause().stop().destroy();

        // il server si chiude: il client lo dice e alla chiusura del messaggio esce
        TorneoActivity altro = avviaClientInvito(finto.getLocalPort(), "S");
        // Closing the accepted socket right after the handshake has the server go away.
        accettaClient(finto, altro, 2).close();
        attendi(() -> info(altro).contains("Disconnesso SERVER"));
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Dismissing the notice finishes the activity.
        dialogo.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(altro.isFinishing());
    }

    // ---------------------------------------------------------------- aiuti

    /** Un posto client fatto con un socket semplice che parla GameMessage; legge in un suo thread. */
    static class Posto implements AutoCloseable {
        /**
         * The plain socket this seat reads from and writes JSON messages to.
         */
        final Socket socket;
        /**
         * Every parsed message in arrival order, starting with the handshake reply.
         */
        final java.util.concurrent.BlockingQueue<GameMessage> arrivati = new java.util.concurrent.LinkedBlockingQueue<>();
        /**
         * Set by the reader thread when parsing throws, which also happens when the peer closes
         * the stream.
         */
        volatile boolean chiuso = false;
        /**
         * The first message after the hello, or null if nothing arrives within 10 s.
         */
        final GameMessage risposta;

        Posto(int porta, int posto, int versione, String nome) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), porta);
            JsonReader lettore = new JsonReader(new InputStreamReader(socket.getInputStream()));
            // Lenient mode lets one reader take back-to-back JSON objects from the stream with no
            // separator between them.
            lettore.setLenient(true);
            // The reader starts before the hello is sent, so the reply is queued and cannot be
            // missed.
            new Thread(() -> {
                try {
                    while (true) arrivati.add(new Gson().fromJson(lettore, GameMessage.class));
                } catch (RuntimeException e) {
                    chiuso = true;
                }
            }).start();
            GameMessage hello = new GameMessage(0, posto);
            hello.version = versione;
            hello.payload = nome;
            manda(hello);
            risposta = arrivati.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        }

        void manda(GameMessage m) throws Exception {
            socket.getOutputStream().write(m.toJson().getBytes());
        }

        /**
         * Waits up to 10 s while idling the main looper, then takes the oldest message.
         */
        GameMessage prossimo() throws Exception {
            attendi(() -> !arrivati.isEmpty());
            return arrivati.poll();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** Collega i tre posti (compagno 0, destra 1, sinistra 2) al server a quattro. */
    private Posto[] collegaTutti(TorneoActivity server) throws Exception {
        String n = numeroServizi(server);
        Posto[] posti = {attendiPosto(portaServizio(n, "Compagno"), 0, "Anna"),
                attendiPosto(portaServizio(n, "Destra"), 1, "Bea"),
                attendiPosto(portaServizio(n, "Sinistra"), 2, "Carlo")};
        // The shuffle button turns enabled only once the server counts all seats as connected.
        attendi(() -> server.findViewById(R.id.buttonMischiaLeCarteServer).isEnabled());
        return posti;
    }

    /** Collega un posto, riprovando finche' il server non rimette in ascolto la porta. */
    private Posto attendiPosto(int porta, int posto, String nome) throws Exception {
        // The deadline is 10 s. A refused connection is retried every 20 ms, and a refusal past
        // the deadline fails the test.
        long fine = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Posto p = new Posto(porta, posto, 23, nome);
                // Registered for closing before the version check, so a seat that fails the check
                // is still closed.
                daChiudere.add(p);
                assertEquals(23, p.risposta.version);
                return p;
            } catch (java.net.ConnectException e) {
                assertTrue(System.currentTimeMillis() < fine);
                Thread.sleep(20);
            }
        }
    }

    /** Client aperto dal link d'invito (VG.serverHost / port / inviteSeat), collegato a un server finto. */
    private TorneoActivity avviaClientInvito(int porta, String posto) {
        // These invite fields make the new client connect to this host and port on this seat.
        VG.getInstance().serverHost = "127.0.0.1";
        VG.getInstance().port = porta;
        VG.getInstance().inviteSeat = posto;
        return avviaTorneo(2);
    }

    /** Il server finto accetta il client, ne controlla il saluto e risponde con la versione 23. */
    private Socket accettaClient(ServerSocket finto, TorneoActivity client, int posto) throws Exception {
        // accept gives up after 10 s, the timeout set in serverFinto.
        Socket s = finto.accept();
        daChiudere.add(s);
        GameMessage hello = leggi(s);
        assertEquals(posto, hello.playerId);
        assertEquals(23, hello.version);
        // Answering with the same version 23 completes the client's handshake.
        GameMessage risposta = new GameMessage(0, 3);
        risposta.version = 23;
        s.getOutputStream().write(risposta.toJson().getBytes());
        attendi(() -> info(client).contains("Connesso, attesa comandi dal server!"));
        return s;
    }

    private static ArrayList<Integer> codici(List<cards.CardImageView> carte) {
        ArrayList<Integer> r = new ArrayList<>();
        for (cards.CardImageView c : carte) r.add(c.getCodice());
        return r;
    }

    /** Tre carte consecutive dello stesso seme, senza matte. */
    private static ArrayList<Integer> scala(List<cards.CardImageView> mano) {
        // Tries every ordered triple in hand order and returns the first match. a must have a suit
        // and a value above 2, so for example 5, 6, 7 of one suit qualifies.
        for (cards.CardImageView a : mano)
            for (cards.CardImageView b : mano)
                for (cards.CardImageView c : mano)
                    if (a.suit != null && a.suit.getValue() == b.suit.getValue() && b.suit.getValue() == c.suit.getValue()
                            && a.value.getValue() > 2 && b.value.getValue() == a.value.getValue() + 1 && c.value.getValue() == a.value.getValue() + 2)
                        return new ArrayList<>(java.util.Arrays.asList(a.getCodice(), b.getCodice(), c.getCodice()));
        throw new AssertionError("nessuna scala");
    }

    private static int sfondo(TorneoActivity a, int id) {
        // The resource id the background drawable was built from, compared against the border
        // drawables.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }


    /** Link d'invito con la chiave CRC32 calcolata come inviaInvito. */
    private static String link(String ip, String porta, String posto) {
        // The key is the CRC32 of the link text after its first 8 characters up to "&key=",
        // appended as a decimal number.
        String url = "https://www.inviti-partita.example/invito.php?ip=" + ip + porta + "&pos=" + posto + "&key=";
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(url.substring(8).getBytes());
        return url + crc.getValue();
    }

    /** Apre il link con DeepLink; restituisce l'intent del menu o null se rifiutato. */
    private Intent apriLink(String url) {
        android.app.Activity deep = avvia(it.dalnevia.burracoconamici.Activity.DeepLink.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
        assertTrue(deep.isFinishing());
        // Null when the link was rejected, since no activity was started.
        return shadowOf(deep).getNextStartedActivity();
    }

    private static GameMessage leggi(Socket s) throws Exception {
        // A 10 s read timeout fails the test instead of blocking on a silent peer.
        s.setSoTimeout(10000);
        JsonReader r = new JsonReader(new InputStreamReader(s.getInputStream()));
        r.setLenient(true);
        return new Gson().fromJson(r, GameMessage.class);
    }

    private ServerSocket serverFinto() throws Exception {
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        s.setSoTimeout(10000);
        daChiudere.add(s);
        return s;
    }

    private static Handler raccoglitore(List<Message> ricevuti) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the original message is recycled once handleMessage returns. The
                // byte array is cloned as well.
                Message copia = Message.obtain(msg);
                if (msg.obj instanceof byte[]) copia.obj = ((byte[]) msg.obj).clone();
                ricevuti.add(copia);
            }
        };
    }

    private TorneoActivity avviaTorneo(int tipo) {
        // The server plays with one name and the client with another, and animations are turned
        // off so that no card moves wait on them.
        VG.getInstance().playerName = tipo == 1 ? "Mario" : "Anna";
        VG.getInstance().animationsOn = false;
        VG.getInstance().initialAnimationOn = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TorneoActivity.class).putExtra("TipoTorneo", tipo);
        TorneoActivity tavolo = avvia(TorneoActivity.class, intent);
        ((RadioButton) tavolo.findViewById(R.id.radio_connessioneServer_Wifi)).setChecked(true);
        return tavolo;
    }

    private <T extends android.app.Activity> T avvia(Class<T> classe, Intent intent) {
        // setup drives the activity to resumed and visible before the test touches its views.
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        aperte.add(c);
        return c.get();
    }

    /** Server Wi-Fi pronto (due o quattro giocatori). */
    private TorneoActivity avviaServer(boolean quattro) throws Exception {
        wifi(true);
        TorneoActivity server = avviaTorneo(1);
        ((RadioButton) server.findViewById(quattro ? R.id.radio_quattroGiocatoriServer : R.id.radio_dueGiocatoriServer)).setChecked(true);
        clic(server, R.id.buttonStartServer);
        attendi(() -> info(server).contains(quattro ? "PRONTO." : "SX OK ("));
        return server;
    }

    private static String numeroServizi(TorneoActivity server) {
        // Matches both the four-player and two-player ready texts and returns the service number.
        Matcher m = Pattern.compile("(?:PRONTO\\.|SX OK) \\((\\d+)\\)").matcher(info(server));
        assertTrue(m.find());
        return m.group(1);
    }

    private static NsdManager.RegistrationListener registrato(String n, String posto) {
        NsdServiceInfo info = new NsdServiceInfo();
        // Seat services are named "BCA_<n>_<seat>" with type "_http._tcp.".
        info.setServiceName("BCA_" + n + "_" + posto);
        info.setServiceType("_http._tcp.");
        return nsd().getRegistrationListener(info);
    }

    private static int portaServizio(String n, String posto) {
        NsdManager.RegistrationListener l = registrato(n, posto);
        assertNotNull(posto, l);
        // The port comes from the service info the server registered.
        return nsd().getRegisteredServiceInfo(l).getPort();
    }

    private static ShadowNsdManager nsd() {
        return shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
    }

    private static void wifi(boolean connessa) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi as connected or disconnected in the shadow connectivity manager, which is
        // the check the server start makes.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connessa ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connessa ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static String info(TorneoActivity a) {
        return ((TextView) a.findViewById(R.id.textInfo)).getText().toString();
    }

    static void clic(TorneoActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attesa limitata (10 s) che fa girare il looper principale. */
    static void attendi(Callable<Boolean> condizione) throws Exception {
        long fine = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled on each pass so that work posted from network threads runs
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condizione.call()) return;
            assertTrue("tempo scaduto", System.currentTimeMillis() < fine);
            Thread.sleep(10);
        }
    }
}
