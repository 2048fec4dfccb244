package cards;

import rules.Turno;

public class CardSpec
{
   public String name;
   public final int code;
   public final Turno kind;
   public String category;
   public int bonus = 0;
   public boolean enabled = false;
   public boolean locked = false;
   public String imagePath;
   public String altText;
   public CardSpec(int code)
   {
      this.code = code;
      // kind is derived from code once, and it is final like code.
      kind = new Turno(0, code);
   }
}
