/*
 * Runs a four-tab shop screen in which update and paint share the tab, cursor and confirming
 * fields. update reads MainGameCanvas key flags once per frame: arrows change tab or row, fire or
 * the left soft key opens a confirm dialog, and confirming charges gold and hands an Equipment to
 * the hero. paint draws the tab headers, a four-row window of items with prices, a description and
 * blinking selection frames. Both map tab and cursor to an item id with the offsets 0, 27, 42 and
 * 57.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu
{
   private String[] categories = { "食品", "头饰", "服装", "鞋子" };
   private Image background;
   /**
    * Row in the current tab; update keeps it in 0..8 on tab 0 and 0..14 on the others, so tab 1
    * covers ids 27 to 41.
    */
   private int cursor;
   private boolean confirming;
   private int tab;

   public ItemMenu( Image background )
   {
      this.background = background;
   }

   private void reset()
   {
      cursor = 0;
      tab = 0;
      confirming = false;
   }

   public final void update( Hero hero )
   {
      if ( confirming )
      {
         if ( MainGameCanvas.softKeyLeft || MainGameCanvas.keyFire )
         {
            int itemId = currentItemId();
            // paint shows the same price in the price column.
            int price = GameData.itemPrices[ itemId ];
            // The bag is checked before gold is taken, so a full inventory costs nothing; when
            // addGold refuses the charge, stage 1 is entered instead.
            if ( !hero.isInventoryFull() )
            {
               if ( hero.addGold( -price ) )
               {
                  MainGameCanvas.showMessage( "购买成功" );
                  // Food (tab 0) adds ten units per purchase, every other tab one.
                  hero.addItem( new Equipment( itemId ), ( tab == 0 ) ? 10 : 1 );
               }
               else
               {
                  MainGameCanvas.enterStage( 1 );
               }
            }
            else
            {
               MainGameCanvas.showMessage( "道具栏已满" );
            }

            // The dialog closes after every confirm, whatever the outcome.
            confirming = false;
         }
         else if ( MainGameCanvas.softKeyRight )
         {
            confirming = false;
         }
      }
      else if ( MainGameCanvas.keyLeft )
      {
         DrawUtil.resetScroll();
         --tab;
         // Wraps around, so left on tab 0 goes to tab 3.
         tab = ( tab < 0 ) ? 3 : tab;
         // Cursor returns to 0 so a row from a 15-item tab can't carry past row 8 of the food tab.
         cursor = 0;
      }
      else if ( MainGameCanvas.keyRight )
      {
         DrawUtil.resetScroll();
         ++tab;
         tab = ( tab > 3 ) ? 0 : tab;
         cursor = 0;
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
         switch( tab )
         {
            case 0:
               ++cursor;
               cursor = ( cursor > 8 ) ? 8 : cursor;
               break;
            default:
               ++cursor;
               cursor = ( cursor > 14 ) ? 14 : cursor;
               break;
         }
      }
      else if ( MainGameCanvas.keyFire || MainGameCanvas.softKeyLeft )
      {
         confirming = true;
      }
      else if ( MainGameCanvas.softKeyRight )
      {
         reset();
         // The right soft key leaves the shop and resets tab, cursor and dialog.
         MainGameCanvas.state = 2;
      }
      MainGameCanvas.clearKeys();
   }

   public final void paint( Graphics graphics, Image[] itemIcons )
   {
      graphics.drawImage( background, 0, 0, 0 );
      graphics.setColor( -1 );

      int start;

      if ( tab == 0 )
      {
         // Scroll marker moves 4 px per row on tab 0 and 3 px on others; e.g. tab 1 row 14 puts it
         // at y = 95+42 = 137.
         graphics.fillRect( 194, 56 + 39 + 4 * cursor, 3, 36 );
      }
      else
      {
         graphics.fillRect( 194, 56 + 39 + 3 * cursor, 3, 26 );
      }

      // Gap between the four two-character tab headers across a 156 px strip.
      int spacing = ( 156 - 2 * GameData.cjkCharWidth ) / 3;

      for ( int i = 0; i < 4; ++i )
      {
         DrawUtil.drawColoredString( graphics, categories[ i ], 10 + spacing * i + 32, 56 + 3, 12846855, 16768815, 0 );
      }

      // The tab frame is two rectangles whose colours swap when animFrame crosses 3, so the frame
      // blinks.
      if ( MainGameCanvas.animFrame < 3 )
      {
         graphics.setColor( 16768815 );
      }
      else
      {
         graphics.setColor( 12846855 );
      }
      graphics.drawRect( 10 + spacing * tab + 32, 56 + 2, 2 * GameData.cjkCharWidth, GameData.fontHeight );

      if ( MainGameCanvas.animFrame < 3 )
      {
         graphics.setColor( 12846855 );
      }
      else
      {
         graphics.setColor( 16768815 );
      }

      graphics.drawRect( 10 + spacing * tab + 32 - 1, 56 + 1, 2 * GameData.cjkCharWidth + 2, GameData.fontHeight + 2 );
      // Shows four rows, keeping the cursor on the bottom row once it passes row 3; e.g. cursor 6
      // shows rows 3 to 6.
      start = ( cursor > 3 ) ? ( cursor - 3 ) : 0;
      int end = start + 4;

      for ( int row = start; row < end; ++row )
      {
         int itemId = itemIdFor( row );
         graphics.drawImage( itemIcons[ DrawUtil.itemIconIndex( itemId ) ], 48, 56 + 30 + 23 * ( row - start ), 0 );
         // food is sold in packs of ten
         if ( itemId < 27 )
         {
            DrawUtil.drawColoredString( graphics, GameData.itemInfo[ itemId ][ 0 ] + "10个", 74, 56 + 29 + 23 * ( row - start ), 16768815, 12846855, 0 );
         }
         else
         {
            DrawUtil.drawColoredString( graphics, GameData.itemInfo[ itemId ][ 0 ], 77, 56 + 29 + 23 * ( row - start ), 16768815, 12846855, 0 );
         }
         DrawUtil.drawColoredString( graphics, String.valueOf( GameData.itemPrices[ itemId ] ), 153, 56 + 29 + 23 * ( row - start ), 16768815, 12846855, 0 );
      }

      int itemId = currentItemId();
      if ( itemId > 26 )
      {
         // Ids from 27 up show a defence line. gearDefense row 0 belongs to id 27.
         DrawUtil.drawScrollableText( graphics, "防御力" + GameData.gearDefense[ itemId - 27 ], 6, 56 + 8 + 115, 1, true );
      }

      DrawUtil.drawScrollableText( graphics, GameData.itemInfo[ itemIdFor( cursor ) ][ 1 ], GameData.panelCharsPerLine, 56 + 10 + 138, 3, true );
      if ( MainGameCanvas.animFrame < 3 )
      {
         graphics.setColor( 16708565 );
      }
      else
      {
         graphics.setColor( 4090469 );
      }

      // Inner and outer frames around the selected icon swap colours with animFrame, like the tab
      // highlight.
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
         DrawUtil.drawDialog( graphics, "确认买入", 160 );
      }
   }

   /**
    * Gives the same id as itemIdFor(cursor); update keeps tab in 0..3, so -1 is not returned.
    */
   private final int currentItemId()
   {
      switch( tab )
      {
         case 0:
            return cursor;
         case 1:
            return 27 + cursor;
         case 2:
            return 42 + cursor;
         case 3:
            return 57 + cursor;
         default:
            return -1;
      }
   }

   private final int itemIdFor( int index )
   {
      switch( tab )
      {
         case 0:
            return index;
         case 1:
            return 27 + index;
         case 2:
            return 42 + index;
         case 3:
            return 57 + index;
         default:
            return -1;
      }
   }

}
