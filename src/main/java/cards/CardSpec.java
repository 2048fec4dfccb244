package cards;

import rules.Turno;

public class CardSpec
{
   public String name;
   public final int players;
   public final Turno kind;
   public String category;
   public int seat = 0;
   public boolean potTakenByMe = false;
   public boolean potTakenByOpponent = false;
   public String imagePath;
   public String altText;
   public CardSpec(int players)
   {
      this.players = players;
      // kind is derived from players once, and it is final like players.
      kind = new Turno(0, players);
   }
}
