package game.bluetooth;

import java.util.ArrayList;

import u6.e_2;
import v6.c_2;

/**
 * Message exchanged in both directions between server and clients, turned into text by toJson()
 * and read back by fromJson(). Both handshakes use messageType 0 and refuse the connection unless
 * version is 23.
 */
public class GameMessage
{
    public GameMessage(int messageType, int playerId)
    {
        this.messageType = messageType;
        this.playerId = playerId;
    }

    public static GameMessage fromJson(String jsonString)
    {
        e_2 gson = new e_2();
        GameMessage message = gson.i(jsonString, GameMessage.class);
        return message;
    }

    public String toJson()
    {
        e_2 gson = new e_2();
        return gson.q(this);
    }

    @c_2("tipoMessaggio")
    public int messageType;

    @c_2("chiSono")
    public int playerId;

    /**
     * Compared with 23 by both client and server during the handshake; any other value ends the
     * connection.
     */
    @c_2("arg1")
    public int version;

    @c_2("arg2")
    public int roundNumber;

    @c_2("arg3")
    public boolean isMyTurn;

    /**
     * In the client's handshake this carries the player's name, which the server forwards to its
     * handler in message 5.
     */
    @c_2("arg4")
    public String payload;

    @c_2("sinistraNome")
    public String leftName;

    @c_2("destraNome")
    public String rightName;

    @c_2("compagnoNome")
    public String partnerName;

    @c_2("serverNome")
    public String serverName;

    @c_2("vecchio_torneo_puntiIo")
    public int myScore;

    @c_2("vecchio_torneo_puntiAvv")
    public int opponentScore;

    @c_2("temp")
    public ArrayList<Integer> tempCards = null;

    @c_2("pozzetto1")
    public ArrayList<Integer> potLeft = null;

    @c_2("pozzetto2")
    public ArrayList<Integer> potRight = null;

    @c_2("mazzoPerPescare")
    public ArrayList<Integer> deckToDraw = null;

    @c_2("mazzetto")
    public int smallDeck = 0;

    @c_2("pilascarti")
    public ArrayList<Integer> discardPile = null;

    @c_2("mazzoServer")
    public ArrayList<Integer> serverDeck = null;

    @c_2("mazzoDx")
    public ArrayList<Integer> rightDeck = null;

    @c_2("mazzoSx")
    public ArrayList<Integer> leftDeck = null;

    @c_2("mazzoCompagnoServer")
    public ArrayList<Integer> partnerServerDeck = null;

    @c_2("pileServer")
    public ArrayList<ArrayList<Integer>> serverPiles = null;

    @c_2("pileAltri")
    public ArrayList<ArrayList<Integer>> otherPiles = null;

    @c_2("pozzettoPresoIO")
    public boolean potTakenByMe = false;

    @c_2("pozzettoPresoAvv")
    public boolean potTakenByOpponent= false;

    @c_2("destraConnesso")
    public boolean rightConnected= false;

    @c_2("sinistraConnesso")
    public boolean leftConnected = false;

    @c_2("compagnoConnesso")
    public boolean partnerConnected= false;
}
