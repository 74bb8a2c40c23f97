/*
 * Draws a party member's treasure screen and turns key and touch input into screen state.
 * paintTreasureScreen renders the header, the member's level and experience, the treasure's
 * upgrade values and two skill tabs, then the skill popup, the target dialog and the error box.
 * handleKeys and handleTouch only change flags (popupOpen, confirmOpen, useRequested, errorShown)
 * and indices (viewedIndex, targetIndex, activeTab, selectedRow). The next paint reads those, and
 * that paint is where magic is spent and stat 9 is raised. handleTouch runs at the end of each
 * paint and reuses the spriteBounds that paint left behind.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Singleton screen showing the treasure of party member `viewedIndex` of player 0, with a skill list
 * popup and a confirm dialog; skill use is applied during paint, not in key handling.
 */
public class TreasureScreen extends Display2{
	/**
	 * Filled by computeBounds; this class reads index 2 as a width and index 3 as a height.
	 */
	int[] titleBounds=new int[6];
	int[] infoBounds=new int[6];
	int[] detailBounds=new int[6];
	int[] iconBounds=new int[6];
	int[] buttonBounds=new int[6];
	int[] frameBounds=new int[6];
	/**
	 * contentWidth is assigned once in the constructor as the screen width minus padding on both
	 * sides.
	 */
	final int scale=2,contentWidth,rowCount=3;
	private static TreasureScreen instance=null;
	/**
	 * levelNumerals has eight entries, so upgrade[0] and upgrade[1] must be 0..7 when drawn.
	 * statLabels 0..3 suffix the four upgrade boxes, and 4 and 5 title the two tabs.
	 */
	String[] levelNumerals,statLabels;
	/**
	 * Shown in the error box when a skill's cost is not below the user's stats[0xd].
	 */
	String notEnoughMagicMessage=new String("魔法不足");
	/**
	 * Reassigned by drawTarget on every frame the dialog is up; the use block reads it on the next
	 * frame.
	 */
	GameData target;
	/**
	 * Changed only while the dialog is open and never reset when it opens, so the dialog reappears
	 * on the last member chosen.
	 */
	int targetIndex=0;
	/**
	 * The arrow cursors are created only if they don't exist yet, then both are set playing.
	 * buttonBounds takes frame 0x27's size, which handleTouch uses for the member-browsing hit
	 * areas.
	 */
	private TreasureScreen() {
		levelNumerals=new String[]{"零","一","二","三","四","五","六","七"};
		statLabels=new String[]{"阶","级","暴","速","自身技能","法宝技能"};
		contentWidth=GameCanvas.screenWidth-padding*2;
		portraitHeight=60;
		bodyHeight=120;
		footerHeight=76;
		buttonWidth=50;
		// One text line plus six pixels. The tab buttons and the popup rows both stack at this
		// height with no gap between them.
		buttonHeight=fontHeight+2+4;
		popupHeight=200;
		
		if(leftArrow==null) {
			leftArrow=Cursor.create(113,0x37,0x00,0x00);
		}
		if(rightArrow==null) {
			rightArrow=Cursor.create(113,0x38,0x00,0x00);
		}
		leftArrow.play(0x27,15);
		rightArrow.play(0x26,15);
		GameScreen.uiSprites.computeBounds(buttonBounds,0x27);
		
		
	}
	/**
	 * Created on first call, so the constructor's label and cursor setup runs once and all screen
	 * state carries over between visits.
	 */
	public static TreasureScreen getInstance() {
		if(instance==null) {
			instance=new TreasureScreen();
		}
		return instance;
	}
	String treasureLabel="法宝";
	String[] levelExpLabels=new String[]{"等级","经验"};

	/**
	 * Heights of the three frames stacked under the header; every later y offset, including touch
	 * rectangles, adds them, so changing one shifts everything below it.
	 */
	int portraitHeight,bodyHeight,footerHeight;

	
	boolean visible=true,pendingRefresh=false;
	/**
	 * Order matters: drawing first, then the dialog check, then the use step, then the error box,
	 * and touch handling last.
	 */
	public void paintTreasureScreen(Graphics g) {
		int w=GameCanvas.screenWidth;
		int h=GameCanvas.screenHeight;
		// The outer frame stops 25 pixels above the bottom edge.
		GameScreen.drawFrame(g,0,0,w,h-5*5,0x96743B,2);
		// Re-read each frame so a change of `viewedIndex` shows on the next paint.
		viewedMember=GameData.teams[0][viewedIndex];

		// Frame 8 is centred horizontally by subtracting its width from the screen width and
		// halving.
		GameScreen.uiSprites.computeBounds(spriteBounds,8);
		GameScreen.uiSprites.drawAnim(g,8, (w-spriteBounds[2])/2,padding*3, false);
		// spriteBounds now holds the bounds of frame 0x11, and every later spriteBounds[3] in this method
		// and in handleTouch uses that height, not frame 8's. Keep this call last among the
		// spriteBounds updates.
		GameScreen.uiSprites.computeBounds(spriteBounds,0x11);
		GameScreen.uiSprites.drawAnim(g,0x11, (w-panelWidth)/2-spriteBounds[2]+padding*3,8, false);
		GameScreen.uiSprites.drawAnim(g,0x12, (w-panelWidth)/2+panelWidth-padding*3,8, false);
		
		// Anchor 20 is TOP|LEFT in MIDP Graphics; anchor 0 elsewhere is treated the same way.
		GameScreen.fonts[3].drawText(treasureLabel,g,(w-attrWidth*2)/2,padding*2,20);
		
		GameScreen.drawFrame(g,padding*3,padding*2+spriteBounds[3], contentWidth-4*padding,portraitHeight,0x6F5427,6);
		// The portrait is the anim index stored in stats[8]; the name below it comes from
		// names[stats[7]].
		GameScreen.uiSprites.drawAnim(g,viewedMember.stats[8],(w-panelWidth)/2+padding*3,panelHeight+padding*3, false);
		GameScreen.uiSprites.drawAnim(g,7,(w-panelWidth)/2+padding,panelHeight+padding*6+3, false);
		
		GameScreen.fonts[3].drawText(""+GameScreen.names[viewedMember.stats[7]], g, (w-panelWidth)/2+padding*3,panelHeight+padding*7,20);
		
		
		g.setColor(0xF2EEA5);
		
		GameScreen.fonts[3].drawText(""+levelExpLabels[0],g,w/2-padding,panelHeight+padding*3,0);
		GameScreen.fonts[3].drawText(""+viewedMember.stats[0],g,w/2+padding*5,panelHeight+padding*3+2,0);
		
		GameScreen.fonts[3].drawText(""+levelExpLabels[1],g,w/2-padding,panelHeight+padding*7,0);
		// BalanceTables.thresholds is indexed by the level in stats[0], which must be a valid index.
		GameScreen.fonts[3].drawText(""+viewedMember.stats[1]+"/"+BalanceTables.thresholds[viewedMember.stats[0]],g,w/2+padding*5,panelHeight+padding*7+2,0);
		
		
		GameScreen.drawFrame(g,padding*3,padding*2+spriteBounds[3]+portraitHeight,contentWidth-4*padding, bodyHeight,0xCBBF75,6);
		GameScreen.drawFrame(g,padding*3,padding*2+spriteBounds[3]+portraitHeight+bodyHeight,contentWidth-4*padding, footerHeight,0xCBBF75,6);
		g.setColor(0x6F5427);
		GameScreen.uiSprites.computeBounds(infoBounds,0xd);
		
		GameScreen.uiSprites.drawAnim(g,0xd,(w-infoBounds[2])/2,padding*5+spriteBounds[3]+portraitHeight,false);
		
		// The treasure block draws only for a positive stats[0x21], which picks a 14-entry record
		// in recordData: offset 11 is the icon frame and offset 6 the name index. For
		// stats[0x21]=2 these are entries 39 and 34.
		if((viewedMember.stats[0x21]>0)) {
			GameScreen.iconSprites.computeBounds(iconBounds,0x48);
			GameScreen.iconSprites.drawAnim(g,0x48,(w-iconBounds[2])/2,padding*5+spriteBounds[3]+portraitHeight,false);
			GameScreen.iconSprites.drawAnim(g,BalanceTables.recordData[11+viewedMember.stats[0x21]*14],(w-iconBounds[2])/2,padding*5+spriteBounds[3]+portraitHeight,false);
			g.setColor(0xF2EEA5);
			// Four boxes, two columns by two rows; the second row starts one padding below the
			// first, and each box is filled before it is outlined.
			g.fillRect(padding*5,padding*6+spriteBounds[3]+portraitHeight,buttonWidth, buttonHeight);
			g.fillRect(padding*5,padding*7+spriteBounds[3]+portraitHeight+buttonHeight,buttonWidth, buttonHeight);
			g.fillRect(w-padding*5-buttonWidth,padding*6+spriteBounds[3]+portraitHeight,buttonWidth, buttonHeight);
			g.fillRect(w-padding*5-buttonWidth,padding*7+spriteBounds[3]+portraitHeight+buttonHeight,buttonWidth, buttonHeight);
			
			g.setColor(0x96743B);
			g.drawRect(padding*5,padding*6+spriteBounds[3]+portraitHeight,buttonWidth, buttonHeight);
			g.drawRect(padding*5,padding*7+spriteBounds[3]+portraitHeight+buttonHeight,buttonWidth, buttonHeight);
			g.drawRect(w-padding*5-buttonWidth,padding*6+spriteBounds[3]+portraitHeight,buttonWidth, buttonHeight);
			g.drawRect(w-padding*5-buttonWidth,padding*7+spriteBounds[3]+portraitHeight+buttonHeight,buttonWidth, buttonHeight);
			
			GameScreen.uiSprites.computeBounds(detailBounds,0x3a);
			GameScreen.uiSprites.drawAnim(g,0x3a,(w-infoBounds[2])/2,padding*5+spriteBounds[3]+portraitHeight+infoBounds[3],false);
			// gradeExp holds 7 entries per stage, with upgrade[1] counted from 1. Stage 2, level 3
			// uses entry 16. A zero entry throws on the division.
			drawProgressBar(g, 0x2CC45F, (w-infoBounds[2])/2+detailBounds[2],padding*5+spriteBounds[3]+portraitHeight+infoBounds[3]+2, infoBounds[2]-detailBounds[2],padding, viewedMember.upgrade[2]*100/BalanceTables.gradeExp[viewedMember.upgrade[1]-1+viewedMember.upgrade[0]*7]);
			// The bar above takes its percent by integer division, so 45 of 120 shows 37; this
			// line prints the raw pair from the same gradeExp entry.
			GameScreen.fonts[4].drawText(""+viewedMember.upgrade[2]+"/"+BalanceTables.gradeExp[viewedMember.upgrade[1]-1+viewedMember.upgrade[0]*7],g,(w-infoBounds[2])/2+detailBounds[2]+padding,padding*5+spriteBounds[3]+portraitHeight+infoBounds[3],0);
			g.setColor(0x000000);
			// Centres two CJK characters in the box: with a 12-pixel character width and
			// buttonWidth 50 the text starts 13 pixels in.
			g.drawString(""+levelNumerals[viewedMember.upgrade[0]]+statLabels[0], padding*5+(buttonWidth-cjkCharWidth*2)/2, padding*6+spriteBounds[3]+portraitHeight, 0);
			g.drawString(""+levelNumerals[viewedMember.upgrade[1]]+statLabels[1], w-padding*5-buttonWidth+(buttonWidth-cjkCharWidth*2)/2, padding*6+spriteBounds[3]+portraitHeight, 0);
			
			// HCENTER anchors at the box's midpoint, so these labels need no width calculation;
			// upgrade[3] prints with a percent sign and upgrade[4] without.
			g.drawString("+"+viewedMember.upgrade[3]+"%"+statLabels[2], padding*5+buttonWidth/2, padding*7+spriteBounds[3]+portraitHeight+buttonHeight, Graphics.TOP|Graphics.HCENTER);
			g.drawString("+"+viewedMember.upgrade[4]+statLabels[3],w-padding*5-buttonWidth+buttonWidth/2, padding*7+spriteBounds[3]+portraitHeight+buttonHeight, Graphics.TOP|Graphics.HCENTER);
			
			
			g.setColor(0x322106);
			// Centred by character count times cjkCharWidth, which assumes every character in the
			// name is that wide.
			g.drawString(GameScreen.names[BalanceTables.recordData[6+viewedMember.stats[0x21]*14]], (w-GameScreen.names[BalanceTables.recordData[6+viewedMember.stats[0x21]*14]].length()*cjkCharWidth)/2, padding*5+spriteBounds[3]+portraitHeight+infoBounds[3]+padding*2,0);
			
		}
		
		g.setColor(0xF2EEA5);
		// The footer's inner box spans the middle two thirds of contentWidth, starting one sixth
		// in.
		g.fillRect(padding+contentWidth/6, padding*4+spriteBounds[3]+portraitHeight+bodyHeight, contentWidth*2/3, footerHeight-padding*4);
		g.setColor(0x000000);
		g.drawRect(padding+contentWidth/6, padding*4+spriteBounds[3]+portraitHeight+bodyHeight, contentWidth*2/3, footerHeight-padding*4);
		GameScreen.drawFrame(g,(w-buttonWidth*2)/2,padding*5+spriteBounds[3]+portraitHeight+bodyHeight, buttonWidth*2,buttonHeight,0x6F5427,3);
		GameScreen.drawFrame(g,(w-buttonWidth*2)/2,padding*5+spriteBounds[3]+portraitHeight+bodyHeight+buttonHeight, buttonWidth*2,buttonHeight,0x6F5427,3);
		// Redrawn over the tab button at offset buttonHeight*activeTab in the highlight colour,
		// marking the active tab.
		GameScreen.drawFrame(g,(w-buttonWidth*2)/2,padding*5+buttonHeight*activeTab+spriteBounds[3]+portraitHeight+bodyHeight, buttonWidth*2,buttonHeight,0x6E2136,3);
		g.setColor(0xFFFFFF);
		g.drawString(statLabels[4], (w-buttonWidth*2)/2+(buttonWidth*2-statLabels[4].length()*cjkCharWidth)/2,padding*5+spriteBounds[3]+portraitHeight+bodyHeight+3,0);
		g.drawString(statLabels[5], (w-buttonWidth*2)/2+(buttonWidth*2-statLabels[5].length()*cjkCharWidth)/2,padding*5+spriteBounds[3]+portraitHeight+bodyHeight+buttonHeight+3,0);
		
		if(popupOpen) {
			// The popup is centred vertically; the row frames use the same y formula as the touch
			// rectangles in handleTouch, so changing one needs the other changed too.
			GameScreen.drawFrame(g,0,(h-popupHeight)/2, w,popupHeight,0xCBBF75,6);
			GameScreen.drawFrame(g,padding*4,(h-popupHeight)/2+padding*2, w-padding*8, buttonHeight+5,0x6F5427,3);
			// Three row frames are always drawn. Only the first stats[0x25] or treasureSkills[0] rows
			// receive names.
			for(int i=0;i<3;i++) {
				if(selectedRow!=i) {
					GameScreen.drawFrame(g,padding*6,(h-popupHeight)/2+padding*5+buttonHeight*(i+1), w-padding*12, buttonHeight,0x6F5427,3);
				}
				else {
					GameScreen.drawFrame(g,padding*6,(h-popupHeight)/2+padding*5+buttonHeight*(i+1), w-padding*12, buttonHeight,0x6E2136,3);
				}
			}
			g.setColor(0x6F5427);
			// The description box sits below four row-plus-padding steps; the scroll text inside
			// is inset by one padding on each side.
			g.fillRoundRect(padding*2,(h-popupHeight)/2+padding*3+(buttonHeight+padding)*4, w-padding*4, popupHeight-(buttonHeight+padding)*4-padding*6,20, 20);
			g.setColor(0xFFFFFF);
			if(activeTab==0) {
				g.drawString(statLabels[4], (w-buttonWidth*2)/2+(buttonWidth*2-statLabels[4].length()*cjkCharWidth)/2,(h-popupHeight)/2+padding*3,0);
				// Tab 0 lists stats[0x25] skills whose ids start at stats[0x26]. skillTable
				// column 0 is the name and column 2 the description, scrolled only for the
				// selected row.
				for(int i=0;i<viewedMember.stats[0x25];i++) {
					g.drawString(GameScreen.names[BalanceTables.skillTable[viewedMember.stats[0x26+i]][0]],(w -GameScreen.names[BalanceTables.skillTable[viewedMember.stats[0x26+i]][0]].length()*cjkCharWidth)/2, (h-popupHeight)/2+padding*5+buttonHeight*(i+1)+3, 0);
					if(selectedRow==i) {
						GameScreen.drawScrollText(g, GameScreen.names[BalanceTables.skillTable[viewedMember.stats[0x26+i]][2]],padding*3, (h-popupHeight)/2+padding*4+(buttonHeight+padding)*4, w-padding*6, popupHeight-(buttonHeight+padding)*4-padding*8, 0xFFFFFF, true);
					}
				}
			}	else if (activeTab==1){
				g.drawString(statLabels[5], (w-buttonWidth*2)/2+(buttonWidth*2-statLabels[5].length()*cjkCharWidth)/2,(h-popupHeight)/2+padding*3,0);
				// Tab 1 keeps its count in treasureSkills[0] and its ids from treasureSkills[1].
				for(int i=0;i<viewedMember.treasureSkills[0];i++) {
					g.drawString(GameScreen.names[BalanceTables.skillTable[viewedMember.treasureSkills[1+i]][0]],(w -GameScreen.names[BalanceTables.skillTable[viewedMember.treasureSkills[1+i]][0]].length()*cjkCharWidth)/2, (h-popupHeight)/2+padding*5+buttonHeight*(i+1)+3, 0);
					if(selectedRow==i) {
						GameScreen.drawScrollText(g, GameScreen.names[BalanceTables.skillTable[viewedMember.treasureSkills[1+i]][2]],padding*3, (h-popupHeight)/2+padding*4+(buttonHeight+padding)*4, w-padding*6, popupHeight-(buttonHeight+padding)*4-padding*8, 0xFFFFFF,true);
					}
				}
			}
			
		}
		// The dialog stays open only for entries whose column 15 is 5. For any other entry it
		// closes on this same frame, so OK has no visible effect. This block must run before the
		// use block because drawTarget refreshes target from targetIndex.
		if(confirmOpen) {
			if(activeTab==0) {
				
				if(BalanceTables.skillTable[viewedMember.stats[0x26+selectedRow]][15]==5) {
					drawTarget(g);
					
				}else {
					confirmOpen=false;
				}
			}
			else {
				
				if(BalanceTables.skillTable[viewedMember.treasureSkills[1+selectedRow]][15]==5) {
					drawTarget(g);
					
				}else {
					confirmOpen=false;
				}
				
			}
			
		}
		// Runs once on the frame after OK in the dialog. Cost is column 6 plus 5 per level of the
		// target above 1: base 10 at level 3 costs 20. Magic must strictly exceed the cost, so it
		// never reaches zero here. The bonus restores stat 9, up to its maximum.
		if(useRequested) {
			
			int cost=0;
			// spend magic and apply the skill's value to the chosen member
			if(activeTab==0) {
				cost=BalanceTables.skillTable[viewedMember.stats[0x26+selectedRow]][6]+target.stats[0]*5-5;
				if(cost<viewedMember.stats[0xd]) {
					viewedMember.stats[0xd]-=cost;
					// The gain is column 16 times the target's level plus column 7: with 4, level
					// 3 and 10 that is 22.
					int healAmount=BalanceTables.skillTable[viewedMember.stats[0x26+selectedRow]][16]*target.stats[0]+BalanceTables.skillTable[viewedMember.stats[0x26+selectedRow]][7];
					target.addStat(0x9, healAmount);
				}else {
					// On failure nothing is deducted and no stat changes.
					errorShown=true;
					
				}
		
			}
			else if(activeTab==1) {
				cost=BalanceTables.skillTable[viewedMember.treasureSkills[1+selectedRow]][6]+target.stats[0]*5-5;
				if(cost<viewedMember.stats[0xd]) {
					viewedMember.stats[0xd]-=cost;
					int healAmount=BalanceTables.skillTable[viewedMember.treasureSkills[1+selectedRow]][16]*target.stats[0]+BalanceTables.skillTable[viewedMember.treasureSkills[1+selectedRow]][7];
					target.addStat(0x9, healAmount);
				}else {
					errorShown=true;
					
				}
				
			}
			// Both flags clear whatever the outcome, so a failed use closes the dialog and leaves
			// the error box over the popup.
			confirmOpen=false;
			useRequested=false;
		}
		
		// The box stays up until OK, back or the corner touch; each of these checks errorShown
		// before anything else.
		if(errorShown) {
			GameScreen.drawFrame(g,(w-notEnoughMagicMessage.length()*cjkCharWidth-padding*4)/2,(h-fontHeight-padding*4)/2, notEnoughMagicMessage.length()*cjkCharWidth+padding*4,fontHeight+padding*4,0xCBBF75,3);
			g.setColor(0x000000);
			g.drawString(notEnoughMagicMessage,(w-notEnoughMagicMessage.length()*cjkCharWidth)/2,(h-fontHeight)/2,0);
			
		}
		drawBottomLabels(g, 1);
		// Called after all drawing, so spriteBounds still holds frame 0x11's bounds, which the tab
		// and arrow rectangles depend on.
		handleTouch(g);
	}
	boolean popupOpen=false,confirmOpen=false,useRequested=false,errorShown=false;
	int popupHeight,activeTab=0,selectedRow=0;
	
	/**
	 * Draws the target picker centred on screen at half the screen width. The bars divide by
	 * stats[10] and stats[14], so both must be nonzero; for example, 30 of 80 gives a 37 percent
	 * bar.
	 */
	void drawTarget(Graphics g) {
		
		target=GameData.teams[0][targetIndex];
		// The portrait's bounds are taken before h, which is sized by them.
		GameScreen.uiSprites.computeBounds(frameBounds,target.stats[8]);
		int infoWidth=60,infoHeight=attrHeight+7*2;
		int w=GameCanvas.screenWidth/2;
		int h=5*padding+frameBounds[3]+infoHeight;
		
		GameScreen.drawFrame(g,(GameCanvas.screenWidth-w)/2,(GameCanvas.screenHeight-h)/2, w,h, 0xCBBF75,3);
		// The same frame is drawn at both sides, vertically centred, with the boolean set only on
		// the left copy.
		GameScreen.uiSprites.drawAnim(g,0x3e,(GameCanvas.screenWidth-w)/2+padding*4,(GameCanvas.screenHeight-h)/2+h/2,true);
		GameScreen.uiSprites.drawAnim(g,0x3e,(GameCanvas.screenWidth-w)/2+w-padding*4,(GameCanvas.screenHeight-h)/2+h/2,false);
		GameScreen.uiSprites.drawAnim(g,target.stats[8],(GameCanvas.screenWidth-frameBounds[2])/2,(GameCanvas.screenHeight-h)/2+padding*2,false);
		
		GameScreen.fonts[3].drawText(""+GameScreen.names[target.stats[7]], g, (GameCanvas.screenWidth-GameScreen.names[target.stats[7]].length()*attackWidth)/2,(GameCanvas.screenHeight-h)/2+padding*2+frameBounds[3],0);
		
		drawProgressBar(g, 0xAC0813, (GameCanvas.screenWidth-infoWidth)/2,(GameCanvas.screenHeight-h)/2+padding*3+frameBounds[3]+attrHeight, infoWidth,7, target.stats[9]*100/target.stats[10]);
		drawProgressBar(g, 0x0B9EF0, (GameCanvas.screenWidth-infoWidth)/2,(GameCanvas.screenHeight-h)/2+padding*3+frameBounds[3]+attrHeight+7, infoWidth,7, target.stats[13]*100/target.stats[14]);
		GameScreen.fonts[4].drawText(""+target.stats[9]+"/"+target.stats[10],g,(GameCanvas.screenWidth-infoWidth)/2,(GameCanvas.screenHeight-h)/2+padding*3+frameBounds[3]+attrHeight,0);
		GameScreen.fonts[4].drawText(""+target.stats[13]+"/"+target.stats[14],g,(GameCanvas.screenWidth-infoWidth)/2,(GameCanvas.screenHeight-h)/2+padding*3+frameBounds[3]+attrHeight+7,0);
		
	}
	/**
	 * Only one key is consumed per call. Index changes wrap over teamSizes[0], and browsing
	 * members is blocked while the popup is open.
	 */
	public void handleKeys() {
		if(GameCanvas.consumeKey(48)&&!popupOpen) {
			
			viewedIndex++;
			if(viewedIndex>GameData.teamSizes[0]-1) {
				viewedIndex=0;
			}
			
		}else if(GameCanvas.consumeKey(32770)) {
			// While the dialog is open, left and right pick the target; otherwise they browse
			// members, but only with the popup closed.
			if(confirmOpen) {
				targetIndex--;
				if(targetIndex<0) {
					targetIndex=GameData.teamSizes[0]-1;
				}
			}
			else if(!popupOpen) {
				viewedIndex--;
				if(viewedIndex<0) {
					viewedIndex=GameData.teamSizes[0]-1;
				}
			}
			
			
		}
		else if(GameCanvas.consumeKey(32771)) {
			
			
			
			if(confirmOpen) {
				targetIndex++;
				if(targetIndex>GameData.teamSizes[0]-1) {
					targetIndex=0;
				}
			}
			else if(!popupOpen) {
				viewedIndex++;
				if(viewedIndex>GameData.teamSizes[0]-1) {
					viewedIndex=0;
				}
			}
			
			
		} else if(GameCanvas.consumeKey(32768)) {
			if(!confirmOpen) {
				if(!popupOpen) {
					// Tab and row moves clamp instead of wrapping: the tab stays in 0..1 and the
					// row in 0..2.
					activeTab--;
					if(activeTab<0) {
						activeTab=0;
					}
				} else {
					selectedRow--;
					if(selectedRow<0) {
						selectedRow=0;
					}
					// Restarts the description scroll so the newly selected skill's text starts
					// from the top.
					GameScreen.resetScroll();
				}
			}
		}else if(GameCanvas.consumeKey(32769)) {
			if(!confirmOpen) {
				if(!popupOpen) {
					activeTab++;
					if(activeTab>1) {
						activeTab=1;
					}
				} else {
					selectedRow++;
					if(selectedRow>2) {
						selectedRow=2;
					}
					GameScreen.resetScroll();
				}
			}
		}else if(GameCanvas.consumeKey(16388)) {
			
			// OK checks in order: it dismisses the error, confirms the dialog, opens the dialog
			// for a listed row, or opens the popup.
			if(errorShown) {
				errorShown=false;
			}
			else if(confirmOpen&&!useRequested) {
				// Only sets the request; the next paint spends magic and applies the gain.
				useRequested=true;
			}
			// Only a row that lists a skill of the open tab opens the dialog.
			else if(popupOpen&&selectedRow<(activeTab==0?viewedMember.stats[0x25]:viewedMember.treasureSkills[0])) {
				confirmOpen=true;
			}
			else if(!popupOpen){
				popupOpen=true;
			}
		}else if(GameCanvas.consumeKey(16390)) {
			if(errorShown) {
				errorShown=false;
			}
			else if(confirmOpen) {
				
				confirmOpen=false;
			}
			else if(popupOpen) {
				popupOpen=false;
				// Closing the popup puts the selection back on the first row.
				selectedRow=0;
			}
			else
			{
				// Leaving the screen resets the tab and scroll, but viewedIndex and targetIndex
				// are kept.
				MenuScreen.setState(-1);
				activeTab=0;
				GameScreen.resetScroll();
			}
		}
		
		
	}
	/**
	 * Field initializers run before the constructor body, which assigns these two the same values
	 * again.
	 */
	int buttonWidth=50,buttonHeight=fontHeight+2*1+4;
	
	/**
	 * Runs from paint, so touches change state for the next frame; nothing happens while the
	 * pointer is idle.
	 */
	void handleTouch(Graphics g) {
		g.setColor(0xFF0000);
		if(!GameCanvas.pointerIdle) {
			if(popupOpen) {
				for(int i=0;i<3;i++) {
					// The hit area covers the row frame drawn in paint, from padding*6 across to
					// padding*6 short of the right edge.
					setRect(rect,padding*6,(GameCanvas.screenHeight-popupHeight)/2+padding*5+buttonHeight*(i+1), padding*6+GameCanvas.screenWidth-padding*12, (GameCanvas.screenHeight-popupHeight)/2+padding*5+buttonHeight*(i+1)+buttonHeight);
					// As with the keys, the row stays while the dialog is open.
					if(!confirmOpen&&GameCanvas.pointerInArea(rect)) {
						selectedRow=i;
					}
				}
			}else {
				for(int i=0;i<2;i++) {
					setRect(rect,(GameCanvas.screenWidth-buttonWidth*2)/2,padding*(5+i)+buttonHeight*i+spriteBounds[3]+portraitHeight+bodyHeight, (GameCanvas.screenWidth-buttonWidth*2)/2+buttonWidth*2,padding*(5+i)+buttonHeight*i+spriteBounds[3]+portraitHeight+bodyHeight+buttonHeight);
					if(GameCanvas.pointerInArea(rect)) {
						// Touching an inactive tab selects it; touching the active one opens its
						// popup.
						if(activeTab!=i) {
							activeTab=i;
							GameScreen.resetScroll();
						} else {
							popupOpen=true;
						}
					}
				}
				// Both member arrows take their size from buttonBounds, set in the constructor
				// from frame 0x27, and sit a third of the portrait height below the header.
				setRect(rect,padding*6,padding*4+spriteBounds[3]+portraitHeight/3,padding*6+buttonBounds[2], padding*4+spriteBounds[3]+portraitHeight/3+buttonBounds[3]);
				if(GameCanvas.pointerInArea(rect)) {
					viewedIndex--;
					if(viewedIndex<0) {
						viewedIndex=GameData.teamSizes[0]-1;
					}
					log("-----------左键-------------");
				}
				setRect(rect,padding+contentWidth-titleBounds[2]-padding*5,padding*4+spriteBounds[3]+portraitHeight/3,padding+contentWidth-titleBounds[2]-padding*5+ buttonBounds[2], padding*4+spriteBounds[3]+portraitHeight/3+buttonBounds[3]);
				if(GameCanvas.pointerInArea(rect)) {
					viewedIndex++;
					// Wraps to the first member once the index reaches the team size.
					if(viewedIndex>=GameData.teamSizes[0]) {
						viewedIndex=0;
					}
					log("-----------右键-------------");
				}
			}
			// Bottom-right corner, two font widths wide. Like the back key, it closes the error box,
			// the dialog or the popup, or else leaves the screen.
			setRect(rect,GameCanvas.screenWidth-cjkCharWidth*2-cjkCharWidth/2,GameCanvas.screenHeight-fontHeight,GameCanvas.screenWidth-cjkCharWidth*2-cjkCharWidth/2+cjkCharWidth*2, GameCanvas.screenHeight);
			if(GameCanvas.pointerInArea(rect)) {
				if(errorShown) {
					errorShown=false;
				}
				else if(confirmOpen) {
					confirmOpen=false;
				}
				else if(popupOpen) {
					popupOpen=false;
					selectedRow=0;
				}
				else {
					MenuScreen.setState(-1);
					activeTab=0;
				}
				// Resets the scroll after any corner touch, whichever layer it closed.
				GameScreen.resetScroll();
			}
			
		}
		
		
	}
}
