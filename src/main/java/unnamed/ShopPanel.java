/*
 * Runs a six-row shop whose static mode picks the stock: in mode 0 rows are paid with gold and the
 * first five raise the hero's stats on the spot, while in other modes each row is an Equipment
 * paid from hero.potions counts. update and paint share cursor and confirming, and both turn the
 * cursor into an item index with itemIndex, which offsets rows by 6 outside mode 0. paint uses
 * that index for the name and icon and adds 10 or 16 to the cursor for the description, so each
 * mode reads its own six GameData.itemInfo rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel
{
   private int cursor;
   private boolean confirming;
   /**
    * Shared by every panel; paint indexes titles with it, so only 0 and 1 can be painted.
    */
   private static int mode;
   private Image background;
   private String confirmLabel = "确认买入";
   private String[] titles = { "寿仙", "福神" };
   /**
    * Gold prices for the six mode-0 rows, indexed by cursor through itemIndex.
    */
   private int[] prices = { 3500, 3500, 3500, 14000, 20000, 4000 };

   public ShopPanel( Image background )
   {
      this.background = background;
   }

   public static final void setMode( int newMode )
   {
      mode = newMode;
   }

   public static final int getMode()
   {
      return mode;
   }

   /**
    * Maps an item index (0 to 5 in mode 0, 6 to 11 otherwise) to a slot in the icon array passed
    * to paint; e.g. index 4 uses slot 2.
    */
   private int imageIndex( int index )
   {
      switch( index )
      {
         case 0:
         case 1:
         case 2:
         case 5:
            return 0;
         case 3:
            return 3;
         case 4:
            return 2;
         case 6:
            return 8;
         case 7:
            return 11;
         case 8:
            return 14;
         case 9:
            return 7;
         case 10:
            return 10;
         default:
            return 13;
      }
   }

   /**
    * Handles one frame of input. While the confirm dialog is open, only confirm and cancel are
    * read. Otherwise fire opens the dialog, the right soft key leaves, and up and down move the
    * cursor.
    */
   public final void update( Hero hero )
   {
      if ( confirming )
      {
         if ( MainGameCanvas.softKeyLeft || MainGameCanvas.keyFire )
         {
            // mode 0 is paid with gold, other modes are paid from hero.potions
            if ( mode == 0 )
            {
               // Gold is taken before the bag is checked, so the last row refunds the same price
               // when the inventory is full; e.g. row 5 charges 4000 and gives 4000 back.
               if ( hero.addGold( -prices[ itemIndex( cursor ) ] ) )
               {
                  // Only row 5 is a carried item (Equipment 15); rows 0 to 4 are used at once
                  // through applyEffect.
                  if ( cursor > 4 )
                  {
                     if ( hero.isInventoryFull() )
                     {
                        hero.addGold( prices[ itemIndex( cursor ) ] );
                        MainGameCanvas.showMessage( "道具栏已满" );
                     }
                     else
                     {
                        MainGameCanvas.showMessage( "购买成功" );
                        hero.addItem( new Equipment( 15 ), 1 );
                     }
                  }
                  else
                  {
                     MainGameCanvas.showMessage( "物品已使用，属性得到提升，请及时进行保存！" );
                     applyEffect( hero );
                  }
               }
               else
               {
                  // Stage 2 is entered when addGold refuses the charge.
                  MainGameCanvas.enterStage( 2 );
               }
            }
            else
            {
               if ( hero.isInventoryFull() )
               {
                  MainGameCanvas.showMessage( "道具栏已满" );
               }
               else
               {
                  // Costs per row: 0 takes 400 of potions[2]; 1 takes 350 each of potions[2] and
                  // potions[0]; 2 takes 500 of potions[2]; 3 takes 800 of potions[0]; 4 takes 999
                  // each of potions[2] and potions[1]; 5 takes 999 of potions[0]. On a shortfall
                  // stage 19, 20 or 21 is entered for potions[0], [1] or [2].
                  switch( cursor )
                  {
                     case 0:
                        if ( hero.potions[ 2 ] >= 400 )
                        {
                           hero.potions[ 2 ] -= 400;
                           hero.addItem( new Equipment( 16 + cursor ), 1 );
                           MainGameCanvas.showMessage( "购买成功" );
                        }
                        else
                        {
                           MainGameCanvas.enterStage( 21 );
                        }
                        break;
                     case 1:
                        if ( hero.potions[ 2 ] >= 350 && hero.potions[ 0 ] >= 350 )
                        {
                           hero.potions[ 2 ] -= 350;
                           hero.potions[ 0 ] -= 350;
                           hero.addItem( new Equipment( 16 + cursor ), 1 );
                           MainGameCanvas.showMessage( "购买成功" );
                        }
                        else if ( hero.potions[ 0 ] < 350 )
                        {
                           // Stage 19 is entered whenever potions[0] is short, even if potions[2]
                           // is short too.
                           MainGameCanvas.enterStage( 19 );
                        }
                        else
                        {
                           MainGameCanvas.enterStage( 21 );
                        }
                        break;
                     case 2:
                        if ( hero.potions[ 2 ] >= 500 )
                        {
                           hero.potions[ 2 ] -= 500;
                           hero.addItem( new Equipment( 16 + cursor ), 1 );
                           MainGameCanvas.showMessage( "购买成功" );
                        }
                        else
                        {
                           MainGameCanvas.enterStage( 21 );
                        }
                        break;
                     case 3:
                        if ( hero.potions[ 0 ] >= 800 )
                        {
                           hero.potions[ 0 ] -= 800;
                           hero.addItem( new Equipment( 16 + cursor ), 1 );
                           MainGameCanvas.showMessage( "购买成功" );
                        }
                        else
                        {
                           MainGameCanvas.enterStage( 19 );
                        }
                        break;
                     case 4:
                        if ( hero.potions[ 2 ] >= 999 && hero.potions[ 1 ] >= 999 )
                        {
                           hero.potions[ 2 ] -= 999;
                           hero.potions[ 1 ] -= 999;
                           hero.addItem( new Equipment( 16 + cursor ), 1 );
                           MainGameCanvas.showMessage( "购买成功" );
                        }
                        else if ( hero.potions[ 1 ] < 999 )
                        {
                           // Stage 20 is entered whenever potions[1] is short, even if potions[2]
                           // is short too.
                           MainGameCanvas.enterStage( 20 );
                        }
                        else
                        {
                           MainGameCanvas.enterStage( 21 );
                        }
                        break;
                     case 5:
                        if ( hero.potions[ 0 ] >= 999 )
                        {
                           hero.potions[ 0 ] -= 999;
                           hero.addItem( new Equipment( 16 + cursor ), 1 );
                           MainGameCanvas.showMessage( "购买成功" );
                        }
                        else
                        {
                           MainGameCanvas.enterStage( 19 );
                        }
                        break;
                  }
               }
            }
            // The dialog closes after every confirm, whatever happened.
            confirming = false;
         }
         else if ( MainGameCanvas.softKeyRight )
         {
            confirming = false;
         }
      }
      else if ( MainGameCanvas.keyFire || MainGameCanvas.softKeyLeft )
      {
         confirming = true;
      }
      else if ( MainGameCanvas.softKeyRight )
      {
         reset();
         // Leaving also clears pending messages and returns to state 2.
         MainGameCanvas.clearMessages();
         MainGameCanvas.state = 2;
      }
      else if ( MainGameCanvas.keyUp )
      {
         DrawUtil.resetScroll();
         --cursor;
         cursor = ( cursor < 0 ) ? 0 : cursor;
      }
      else if ( MainGameCanvas.keyDown )
      {
         DrawUtil.resetScroll();
         ++cursor;
         // Six rows, so the cursor stays in 0..5.
         cursor = ( cursor > 5 ) ? 5 : cursor;
      }
      MainGameCanvas.clearKeys();
   }

   private void reset()
   {
      cursor = 0;
      confirming = false;
   }

   public final void paint( Graphics graphics, Image[] images )
   {
      graphics.drawImage( background, 0, 0, 0 );
      graphics.setColor( -1 );

      // Four rows are visible; past row 3 the window slides so the cursor sits on the bottom row,
      // e.g. cursor 5 shows rows 2 to 5.
      int start = ( cursor > 3 ) ? ( cursor - 3 ) : 0;
      int end = start + 4;

      // The scroll marker moves 8 px per row, from y = 96 at row 0 to 136 at row 5.
      graphics.fillRect( 194, 56 + 40 + cursor * 8, 3, 26 );
      DrawUtil.drawWrapped( graphics, titles[ mode ], 2, 1 );

      for ( int cursorRow = start; cursorRow < end; ++cursorRow )
      {
         int itemIndex = itemIndex( cursorRow );
         graphics.drawImage( images[ imageIndex( itemIndex ) ], 48, 56 + 30 + 23 * ( cursorRow - start ), 0 );
         // itemInfo rows 10 to 15 name the mode-0 stock and 16 to 21 the other stock, matching the
         // description rows chosen below.
         DrawUtil.drawColoredString( graphics, GameData.itemInfo[ itemIndex + 10 ][ 0 ], 77, 56 + 29 + 23 * ( cursorRow - start ), 16768815, 12846855, 0 );
      }

      if ( mode == 0 )
      {
         DrawUtil.drawScrollableText( graphics, GameData.itemInfo[ cursor + 10 ][ 1 ], GameData.panelCharsPerLine, 176, 4, true );
      }
      else
      {
         DrawUtil.drawScrollableText( graphics, GameData.itemInfo[ cursor + 16 ][ 1 ], GameData.panelCharsPerLine, 176, 4, true );
      }

      // Inner and outer frames around the selected icon swap colours when animFrame crosses 3,
      // making the selection blink.
      if ( MainGameCanvas.animFrame < 3 )
      {
         graphics.setColor( 16708565 );
      }
      else
      {
         graphics.setColor( 4090469 );
      }

      graphics.drawRect( 48, 56 + 29 + 23 * ( cursor - start ), 17, 15 );
      if ( MainGameCanvas.animFrame < 3 )
      {
         graphics.setColor( 4090469 );
      }
      else
      {
         graphics.setColor( 16708565 );
      }

      graphics.drawRect( 47, 56 + 28 + 23 * ( cursor - start ), 19, 17 );
      DrawUtil.drawButtons( graphics );

      if ( confirming )
      {
         DrawUtil.drawDialog( graphics, confirmLabel, 160 );
      }
   }

   private int itemIndex( int index )
   {
      if ( mode == 0 )
      {
         return index;
      }
      return 6 + index;
   }

   /**
    * Only rows 0 to 4 reach here; row 3 adds 10 to four stats, and every case ends with
    * recalcStats so derived values follow the change.
    */
   private void applyEffect( Hero hero )
   {
      switch( cursor )
      {
         case 0:
            hero.strength += 5;
            break;
         case 1:
            hero.agility += 5;
            break;
         case 2:
            hero.wisdom += 5;
            break;
         case 3:
            hero.strength += 10;
            hero.agility += 10;
            hero.vitality += 10;
            hero.wisdom += 10;
            break;
         case 4:
            // Sets exp to the current nextExp and calls checkLevelUp three times; nextExp is read
            // afresh each round, so each round uses whatever threshold the previous check left.
            hero.exp = hero.nextExp;
            hero.checkLevelUp();
            hero.exp = hero.nextExp;
            hero.checkLevelUp();
            hero.exp = hero.nextExp;
            hero.checkLevelUp();
            break;
         default:
            break;
      }
      hero.recalcStats();
   }
}
