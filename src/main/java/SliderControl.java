/**
 * Keeps a single slider whose direction, up/down and fire state is a bitmask of the FLAG values;
 * create() must run first because the methods read instance. handleAction changes flags, and for
 * actions 0 and 1 also moves and wraps two positions across the Viewport board. syncState then
 * finds the stateTable index equal to the mask and sets both slider widgets to that frame, reading
 * their left edges back. refreshWidgets shows or hides a third widget by the active flag, and
 * update switches active from KeyState ids 63 and 93.
 */
public final class SliderControl {
	public static int FLAG_LEFT=1;
	public static int FLAG_RIGHT=2;
	public static int FLAG_DOWN=4;
	public static int FLAG_UP=8;
	public static int FLAG_FIRE=16;
	public static int FLAG_NONE=0;

	// flag combinations; the index of a match is the widget frame
	public final static int stateTable[] = {
		FLAG_LEFT|FLAG_RIGHT|FLAG_DOWN|FLAG_UP|FLAG_FIRE,
		FLAG_LEFT|FLAG_NONE|FLAG_DOWN|FLAG_UP|FLAG_FIRE,
		FLAG_LEFT|FLAG_RIGHT|FLAG_DOWN|FLAG_UP|FLAG_NONE,
		FLAG_LEFT|FLAG_NONE|FLAG_DOWN|FLAG_UP|FLAG_NONE,
		FLAG_LEFT|FLAG_RIGHT|FLAG_DOWN|FLAG_NONE|FLAG_FIRE,
		FLAG_LEFT|FLAG_NONE|FLAG_DOWN|FLAG_NONE|FLAG_FIRE,
		FLAG_NONE|FLAG_RIGHT|FLAG_DOWN|FLAG_UP|FLAG_FIRE,
		FLAG_NONE|FLAG_NONE|FLAG_DOWN|FLAG_UP|FLAG_FIRE,
		FLAG_NONE|FLAG_RIGHT|FLAG_DOWN|FLAG_UP|FLAG_NONE,
		FLAG_NONE|FLAG_NONE|FLAG_DOWN|FLAG_UP|FLAG_NONE,
		FLAG_NONE|FLAG_RIGHT|FLAG_DOWN|FLAG_NONE|FLAG_FIRE,
		FLAG_NONE|FLAG_NONE|FLAG_DOWN|FLAG_NONE|FLAG_FIRE,
		FLAG_LEFT|FLAG_RIGHT|FLAG_NONE|FLAG_UP|FLAG_FIRE,
		FLAG_LEFT|FLAG_NONE|FLAG_NONE|FLAG_UP|FLAG_FIRE,
		FLAG_LEFT|FLAG_RIGHT|FLAG_NONE|FLAG_UP|FLAG_NONE,
		FLAG_LEFT|FLAG_NONE|FLAG_NONE|FLAG_UP|FLAG_NONE,
		FLAG_NONE|FLAG_RIGHT|FLAG_NONE|FLAG_UP|FLAG_FIRE,
		FLAG_NONE|FLAG_NONE|FLAG_NONE|FLAG_UP|FLAG_FIRE,
		FLAG_NONE|FLAG_RIGHT|FLAG_NONE|FLAG_UP|FLAG_NONE,
		FLAG_NONE|FLAG_NONE|FLAG_NONE|FLAG_UP|FLAG_NONE,
		
	};

	// sizes
	public short barWidth=(short)ResourceLoader.getSpriteWidth(60, 0);
	public byte barHeight=(byte)ResourceLoader.getSpriteWidth(62, 9);

	// state
	public int state=stateTable[0];
	public byte hitTickCount=0;
	public int hitTimer=-1;

	// move
	public short largeStep;
	public short smallStep;

	public boolean active;
	
	private short leftPos;
	private short rightPos;
	private boolean usingLeft;

	public byte leftWidgetId;
	public byte rightWidgetId;
	public byte widgetId;

	public static SliderControl instance;

	private SliderControl() {
		// Centers both positions on a 240-wide screen: barWidth 100 gives 70.
		leftPos=rightPos=(short)((240-barWidth)/2);
		usingLeft=true;
		active=true;
		largeStep=(short)(31*barWidth/100);
		smallStep=(short)(10*barWidth/100);
	}

	public static final SliderControl create() {
		instance=new SliderControl();
		return instance;
	}

	public final void update() {
		// Runs only when key 63 is set, slot type 62 is paused and the game is not over: slot 62
		// is placed at the right edge and unpaused, the widget is shown and a dialog starts.
		if(KeyState.isSet(63) && SlotBoard.isPaused((byte)62) && !GameState.finished) {
			SlotBoard.setOffset(62,instance.getRightEdge(),0);
			SlotBoard.setPaused(SlotBoard.indexOfType(62),false);
			SlotBoard.setHidden(62, false);

			active=false;

			SliderControl.instance.refreshWidgets();
	
			Dialog.start(Dialog.create(300,93,false));
		}
		if(KeyState.isSet(93)) {
			// Key 93 hides the widget and makes the slider active again.
			GameCanvas.getStar(60, widgetId).setVisible(false);

			active=true;
		}
	}

	public final short getPosition() {
		if(usingLeft)	return leftPos;
		else			return rightPos;
	}

	public final int getRightEdge() {
		// Adds 35% of barWidth when FLAG_LEFT is set and 47% otherwise: with position 70 and
		// barWidth 100, that gives 105 or 117.
		return getPosition()+(instance.hasFlag(FLAG_LEFT) ? 35:47)*instance.barWidth/100;
	}

	public final boolean hasFlag(int flag) {
		if((this.state&flag)!=0)	return true;
		else						return false;
	}

	private final void toggleFlag(int flag) {
		if(this.hasFlag(flag))		this.clearFlag(flag);
		else						this.setFlag(flag);
	}

	private final void setFlag(int flag) {
		this.state|=flag;
	}

	private final void clearFlag(int flag) {
		this.state&=~flag;
	}

	public final void refreshWidgets() {
		FrameSprite widget=(FrameSprite)GameCanvas.getStar(60,widgetId);
		// While active, the widget is only hidden; its position and frame are left alone.
		if(active) {
			if(widget.visible)
				widget.setVisible(false);
			return;
		}
		else if(!widget.visible)
			widget.setVisible(true);
		if(hasFlag(FLAG_LEFT)) {
			// moveTo runs before setFrame, so maintainCenter centers the new frame on the moved
			// bounds.
			widget.moveTo(instance.getPosition()+12+22,237);
			widget.setFrame(60,hasFlag(FLAG_DOWN)?20:21,true);
		}
		else {
			widget.moveTo(instance.getPosition()+12+32,237);
			widget.setFrame(60,hasFlag(FLAG_DOWN)?22:23,true);
		}
	}

	public final void syncState() {
		// Only the first match is used; a mask with no entry leaves the widgets and the positions
		// unchanged.
		for(int i = 0; i < stateTable.length; i++) {
			if (stateTable[i] == state) {
				FrameSprite widget=((FrameSprite)GameCanvas.getStar(60,instance.leftWidgetId));
				widget.setFrame(60,(short)i,true);
				// Positions are read back after setFrame has centered the new frame, so they
				// follow the centered bounds.
				leftPos=(short)widget.bounds.left;
				widget=((FrameSprite)GameCanvas.getStar(60,instance.rightWidgetId));
				widget.setFrame(60,(short)i,true);
				rightPos=(short)widget.bounds.left;
				
				refreshWidgets();
		
				return;
			}
		}
	}

	public final void handleAction(int action) {
		switch(action) {
			case 0:
				if(GameState.finished)	return;
				// The first press only sets FLAG_LEFT; later presses clear RIGHT, toggle FIRE and
				// move both positions 5 left.
				if(!hasFlag(FLAG_LEFT))	setFlag(FLAG_LEFT);
				else {
					clearFlag(FLAG_RIGHT);
					toggleFlag(FLAG_FIRE);
					leftPos-=5;
					rightPos-=5;
				}
				// Wraps past the board start: with boardStart 20 and leftPos 15, rightPos becomes
				// boardEnd minus 5.
				if(leftPos==rightPos && leftPos < Viewport.boardStart)
				{
					rightPos=(short)(Viewport.boardEnd-(Viewport.boardStart-leftPos));
				}
				
				if(leftPos!=rightPos && rightPos+barWidth < Viewport.boardEnd)
				{
					leftPos=rightPos;
					usingLeft=true;
				}
			
		       	// Switches to the right position once the right edge plus two thirds of barHeight
		       	// is left of boardStart.
		       	if(usingLeft && getRightEdge()+2*barHeight/3 < Viewport.boardStart)
				{
					usingLeft = false;
				}
				
				// Both widgets are moved before syncState reads their left edges back.
				GameCanvas.getStar(60,instance.leftWidgetId).moveTo(leftPos,14+219);
				GameCanvas.getStar(60,instance.rightWidgetId).moveTo(rightPos,14+219);
				break;

			case 1:
				if(GameState.finished)	return;
				if(hasFlag(FLAG_LEFT))		clearFlag(FLAG_LEFT);
				else {
					setFlag(FLAG_RIGHT);
					toggleFlag(FLAG_FIRE);
					leftPos+=5;
					rightPos+=5;
				}
			    // Mirror of action 0: wraps leftPos by the overshoot past boardEnd and selects the
			    // right position.
			    if(leftPos==rightPos && rightPos+barWidth>Viewport.boardEnd)
				{
					leftPos=(short)(Viewport.boardStart-(Viewport.boardEnd-rightPos));
					usingLeft=false;
				}
				
				if(leftPos!=rightPos && leftPos>=Viewport.boardStart)
				{
					rightPos=leftPos;
				}
				
		       	if(!usingLeft && getRightEdge()+2*barHeight/3 > Viewport.boardEnd)
				{
					usingLeft = true;
				}
					
				GameCanvas.getStar(60,instance.leftWidgetId).moveTo(leftPos,14+219);
				GameCanvas.getStar(60,instance.rightWidgetId).moveTo(rightPos,14+219);
				break;

			// Actions 2 and 3 skip the finished check, so they still change the mask after the
			// game ends.
			case 2:
				setFlag(FLAG_DOWN);
				setFlag(FLAG_FIRE);
				clearFlag(FLAG_UP);
				break;

			case 3:
				setFlag(FLAG_FIRE);
				setFlag(FLAG_UP);
				break;

			case 4:
				if(GameState.finished)	return;
				toggleFlag(FLAG_DOWN);
				break;

			default:
				break;
		}
		// Actions 0, 1 and 4 return before this when the game is finished, so those calls change
		// no widget.
		syncState();
	}

}
