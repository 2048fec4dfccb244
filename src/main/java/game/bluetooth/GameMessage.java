/*
 * Carries the data that client and server exchange, serialized as JSON through Gson, with each
 * wire key taken from the field's SerializedName annotation rather than its Java name. In the
 * handshake in BluetoothClient and BluetoothServer, each side sends a type 0 message whose version
 * must be 23 on both ends, and the client's payload holds its player name. Later messages travel
 * through the write queues as raw JSON text.
 */
package game.bluetooth;

import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GameMessage
{
    /**
     * Only the type and the player are set here; every other field keeps its default until the
     * caller assigns it.
     */
    public GameMessage(int messageType, int playerId)
    {
        this.messageType = messageType;
        this.playerId = playerId;
    }

    public static GameMessage fromJson(String jsonString)
    {
        Gson gson = new Gson();
        GameMessage message = gson.fromJson(jsonString, GameMessage.class);
        return message;
    }

    /**
     * By default Gson leaves out null fields, so unset lists and names are missing from the JSON
     * rather than written as null.
     */
    public String toJson()
    {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @SerializedName("tipoMessaggio")
    public int messageType;

    @SerializedName("chiSono")
    public int playerId;

    /**
     * Both handshake sides reject a peer whose value here differs from 23.
     */
    @SerializedName("arg1")
    public int version;

    @SerializedName("arg2")
    public int roundNumber;

    @SerializedName("arg3")
    public boolean carteCoperte;

    /**
     * In the handshake the client puts its player name here, and the server passes it to its
     * handler.
     */
    @SerializedName("arg4")
    public String payload;

    @SerializedName("sinistraNome")
    public String leftName;

    @SerializedName("destraNome")
    public String rightName;

    @SerializedName("compagnoNome")
    public String partnerName;

    @SerializedName("serverNome")
    public String serverName;

    @SerializedName("vecchio_torneo_puntiIo")
    public int myScore;

    @SerializedName("vecchio_torneo_puntiAvv")
    public int opponentScore;

    @SerializedName("temp")
    public ArrayList<Integer> tempCards = null;

    @SerializedName("pozzetto1")
    public ArrayList<Integer> potLeft = null;

    @SerializedName("pozzetto2")
    public ArrayList<Integer> potRight = null;

    @SerializedName("mazzoPerPescare")
    public ArrayList<Integer> deckToDraw = null;

    @SerializedName("mazzetto")
    public int smallDeck = 0;

    @SerializedName("pilascarti")
    public ArrayList<Integer> discardPile = null;

    @SerializedName("mazzoServer")
    public ArrayList<Integer> serverDeck = null;

    @SerializedName("mazzoDx")
    public ArrayList<Integer> rightDeck = null;

    @SerializedName("mazzoSx")
    public ArrayList<Integer> leftDeck = null;

    @SerializedName("mazzoCompagnoServer")
    public ArrayList<Integer> partnerServerDeck = null;

    @SerializedName("pileServer")
    public ArrayList<ArrayList<Integer>> serverPiles = null;

    @SerializedName("pileAltri")
    public ArrayList<ArrayList<Integer>> otherPiles = null;

    @SerializedName("pozzettoPresoIO")
    public boolean potTakenByMe = false;

    @SerializedName("pozzettoPresoAvv")
    public boolean potTakenByOpponent= false;

    @SerializedName("destraConnesso")
    public boolean rightConnected= false;

    @SerializedName("sinistraConnesso")
    public boolean leftConnected = false;

    @SerializedName("compagnoConnesso")
    public boolean partnerConnected= false;
}
