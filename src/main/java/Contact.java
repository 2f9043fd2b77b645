/*
 * Models one entry in a chat roster and keeps the whole roster in a shared static Vector that most
 * static methods lock on. Each contact's kind sets its flag bits in setKind, and the kind and
 * those bits drive the type queries, menus, icons and ordering. compareWith defines the order used
 * both by the ordered insert in addContact and by the quicksort behind sortAll. Messages go
 * through deliver: a ready contact hands them to its lazily created ContactSession, while a
 * contact that is not ready leaves them in a static queue that copyFrom drains once an update
 * marks it ready. Removal takes two steps: markForRemoval flags entries and purgeMarked deletes
 * them, closes their sessions and drops a system contact left alone at its address.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

// ----------------------------------------------------------------
// Chat contact business object
//
public final class Contact
{
  // ----------------------------------------------------------------
  // Constructors
  //
  public Contact()
  {
  }

  /**
   * Builds a kind-11 contact, which isSystemContact reports true for, with an empty login and the
   * address doubling as nickname. The login is set before setKind because setKind calls equals on
   * it.
   */
  public Contact( int groupId, String address )
  {
    this.groupId = groupId;
    this.address = address;
    login = "";
    nickname = address;
    state = 0;
    setKind( 11 );
  }

  /**
   * parseLogin runs after nickname and kind are set, because it can fill a blank nickname from the
   * login, lower-case the login and turn kind -1 into 0. Only kind 1000 starts not ready, so
   * deliver queues its messages until copyFrom brings ready to true.
   */
  public Contact( int groupId, String address, String login, String nickname, int state, int kind, String statusText )
  {
    this.groupId = groupId;
    this.address = address;
    this.login = login;
    this.nickname = nickname;
    this.state = state;
    setKind( kind );
    level = 0;
    this.statusText = statusText;
    parseLogin();
    ready = kind != 1000;
  }

  /**
   * Unlike the constructor above, this one runs neither parseLogin nor the ready test, so the
   * login keeps its case and ready keeps its default of true. The flags argument is assigned after
   * setKind, so it replaces the bits that setKind just set for the kind.
   */
  public Contact( int groupId, String address, String login, String nickname, int state, int kind, int level,
      int flags, char role, boolean visible, String avatarId, int detail )
  {
    this.groupId = groupId;
    this.address = address;
    this.login = login;
    this.nickname = nickname;
    this.state = state;
    setKind( kind );
    this.level = level;
    this.flags = flags;
    this.role = role;
    this.avatarId = avatarId;
    this.visible = visible;
    this.detail = detail;
  }

  /**
   * Delegates with group 0 and state -2 rather than the groupId and state arguments; getIconIndex
   * maps state -2 to offset 3. Role 'A' makes the contact both admin and privileged.
   */
  public Contact( int groupId, String address, String login, String nickname, int state, int kind,
      String statusText, String inviteText )
  {
    this( 0, address, login, nickname, -2, kind, statusText );
    this.inviteText = inviteText;
    role = 'A';
  }

  // Method implementations
  //

  // ----------------------------------------------------------------
  // Derives the nickname from the login and normalises the login
  //
  public final void parseLogin()
  {
    try
    {
      String[] parts;
      // A login without '@' yields fewer than two parts. Such a contact keeps its kind, except
      // that kind -1 becomes 0.
      if( (parts = MXit.splitText( login, '@' )).length < 2 )
      {
        if( kind == -1 )
          setKind( 0 );
      }
      else
      {
        // Only a blank nickname is replaced: it takes the first piece of the login split at '@',
        // and for kind 2 the first piece of that split again at '%'.
        nickname = MXit.isBlank( nickname ) ? (kind == 2 ? MXit.splitText( parts[0], '%' )[0] : parts[0]) : nickname;
      }
    }
    catch( Exception e )
    {
      // On any exception the contact falls back to kind 0, with the login as its nickname.
      setKind( 0 );
      nickname = login;
    }
    // Lower-casing comes after the nickname is taken, so a derived nickname keeps the login's
    // case. findByLogin compares exactly, so lookups must use the lower-case form.
    login = login.toLowerCase();
    // This stamp is far above any current millisecond time, so the expireStale test timestamp +
    // 60000 < now fails until copyFrom stamps the real time.
    timestamp = 9223372036768375807L;
  }

  // ----------------------------------------------------------------
  // Hands a message to the session, or queues it until the contact is ready
  //
  public final int deliver( ChatMessage msg )
  {
    // pendingLoad is raised on every call, whether the message is shown now or queued.
    pendingLoad = true;
    if( ready )
    {
      // getSession creates the session and its menu on first use, so a first message is enough to
      // open a chat.
      ContactSession s = getSession();
      // With the custom list on, the session is also pushed into App.chatList, and the screen
      // repaints only when that session is the one showing. Otherwise App.notifyMessage does the
      // alerting.
      if( MXit.customListEnabled )
      {
        int result = s.addMessage( this, msg, 2 );
        App.chatList.addItem( s, -1, false );
        if( App.isCurrentSession( s ) )
          App.repaint();
        // the new message's tone and vibration
        MXit.alertForSlot( 0, 0 );
        return result;
      }
      int result = s.addMessage( this, msg, 2 );
      App.notifyMessage();
      return result;
    }
    // When the contact is not ready, the message joins the static queue shared by all contacts and
    // 0 is returned. copyFrom later delivers the entries whose owner login matches.
    pendingMessages.addElement( msg );
    return 0;
  }

  public final String toString()
  {
    return nickname;
  }

  // ----------------------------------------------------------------
  // Whether a session exists for this contact
  //
  public final boolean hasSession()
  {
    // Reads the field only, so unlike getSession it never creates a session.
    return session != null;
  }
  
  // ----------------------------------------------------------------
  // Query contact types
  //
  public final boolean isConference()
  {
    return kind == 9;
  }
  public final boolean isBroadcast()
  {
    return kind == 14;
  }
  public final boolean isLegacy()
  {
    return kind == 1002;
  }
  public final boolean isServiceNotice()
  {
    return kind == 13;
  }
  public final boolean isBot()
  {
    return kind == 8;
  }
  public final boolean isSpecialType()
  {
    // True for bots (8), conferences (9), announcements (12), service notices (13) and group lists
    // (1).
    return kind == 8
        || kind == 12
        || kind == 13
        || kind == 9
        || kind == 1;
  }
  public final boolean isGroupList()
  {
    return kind == 1;
  }
  public final boolean isPublicRoom()
  {
    return kind == 1007;
  }
  public final boolean isNormal()
  {
    return kind == 0;
  }
  // One-to-one contact kinds, whose unsent messages are kept
  public static final boolean isP2PKind( int kind )
  {
    return kind == 0 || kind == -1;
  }
  public final boolean isPrivileged()
  {
    // Besides roles 'P', 'A' and 'R', the kind-1003 pseudo contact counts as privileged whatever
    // its role; isPrivilegedRole below checks the roles alone.
    return role == 'P'
        || role == 'A'
        || role == 'R'
        || isPseudoContact();
  }
  public static final boolean isPrivilegedRole(char role)
  {
    return role == 'P'
        || role == 'A'
        || role == 'R';
  }
  public final boolean isDeleted()
  {
    return kind == 1005;
  }
  public final boolean isAnnouncement()
  {
    return kind == 12;
  }
  public final boolean isMucRoom()
  {
    return kind == 2
        || kind == 3
        || kind == 18
        || kind == 25;
  }
  public final boolean isIgnored()
  {
    return kind == 1004;
  }
  
  public final void setKind(int kind)
  {
    // Most kinds add bits with OR, so bits from an earlier kind remain. Kinds 2, 3, 18, 25, 1004
    // and 1003 clear flags first, and unlisted kinds keep theirs. Worked: starting from 0, kind 0
    // gives 0xf7af | 0x840 = 0xffef, every queried bit except 0x10, and kind 2 ends at 0x840, a
    // value that none of the bit getters below tests.
    this.kind = kind;
    
    switch (this.kind)
    {
      case 0:                         flags |= 0xf7af; break;
      case 1:                         flags |= 0xa007; break;
      case 2:
      case 3:
      case 18:
      case 25:
      case 1004:                      flags = 0; break;
      case 8:                         flags |= 0x37; break;
      case 9:                         flags |= 0x1017; break;
      case 11:                        flags |= 0x1023; break;
      case 12:                        flags |= 0x34; break;
      case 13:                        flags |= 0x30; break;
      case 14:                        flags |= 0x3007; break;
      case 1003:                      flags = 0; break;
    }

    // Bits 0x800 and 0x40 are added for every kind, including those just cleared to 0. login must
    // be non-null here, since the test that follows calls equals on it.
    flags |= 0x840;
    
    // These service logins lose the two lowest flag bits
    if(login.equals("joebanker@m") || login.equals("tradepost@m"))
      flags &= 0xfffc;
  }
  
  public final boolean isAlwaysOnline()
  {
    return (flags & 0x1) != 0;
  }
  public final boolean isMuted()
  {
    return (flags & 0x2) != 0;
  }
  public final boolean isFavorite()
  {
    return (flags & 0x4) != 0;
  }
  public final boolean isPinned()
  {
    return (flags & 0x8) != 0;
  }
  public final boolean isTemporary()
  {
    return (flags & 0x10) != 0;
  }
  public final boolean isNotifyEnabled()
  {
    // Both this and isVoiceEnabled return false whenever MXit.mediaEnabled is off, whatever the
    // bits say.
    if(!MXit.mediaEnabled) return false;
    
    return (flags & 0x20) != 0;
  }
  public final boolean isEncrypted()
  {
    return (flags & 0x200) != 0;
  }
  public final boolean isVoiceEnabled()
  {
    if(!MXit.mediaEnabled) return false;
    
    return (flags & 0x400) != 0;
  }
  public final boolean isVideoEnabled()
  {
    return (flags & 0x1000) != 0;
  }
  public final boolean isFileSharing()
  {
    return (flags & 0x2000) != 0;
  }
  public final boolean isLocationShared()
  {
    return (flags & 0x4000) != 0;
  }
  public final boolean isSecure()
  {
    return (flags & 0x8000) != 0;
  }
  public final boolean hasAvatar()
  {
    // Normal contacts with role 'B' or 'A' always qualify. Bots, announcements and service notices
    // qualify once they have state text or a decoded first avatar, and every other kind returns
    // false.
    if(isNormal() && (role == 'B' || role == 'A'))
      return true;
    
    if((isBot() || isAnnouncement() || isServiceNotice()) && (stateText != null || avatars[0] != null))
      return true;
    
    return false;
  }
  public final boolean hasExtendedFlag()
  {
    return (extraFlags & 0x40) != 0;
  }
  
  // Queries for contact types
  private boolean isPseudoContact()
  {
    return kind == 1003;
  }
  public final boolean isAdmin()
  {
    return role == 'A';
  }
  
  public final boolean isConnected()
  {
    // States 1, 2 and 4 count as connected; isConnectedState applies the same test.
    return state == 1
        || state == 2
        || state == 4;
  }

  public final boolean isUnavailable()
  {
    // States 0 and 7 make a contact unavailable, but a system contact (kind 11, 1003 or 1004)
    // never is.
    return (state == 0 || state == 7)
        && !isSystemContact();
  }
  
  public final boolean isSystemContact()
  {
    return kind == 11
        || kind == 1003
        || kind == 1004;
  }

  public final boolean isSpecial()
  {
    // Either status bit 0x10 or 0x20 is enough.
    return (statusFlags & 0x30) != 0;
  }

  public final boolean isStale()
  {
    return stale;
  }

  public final boolean isSelectable()
  {
    // A contact is unselectable only when status bit 0x400000 is set and it has an encryption key;
    // clearHidden drops that bit.
    return (statusFlags & 0x400000) == 0
      || encryptionKey == null;
  }

  public final void clearHidden()
  {
    statusFlags &= ~0x400000;
  }

  public final int getUnreadCount()
  {
    // Zero without a session, and no session is created to answer.
    return session == null ? 0 : session.getUnreadCount();
  }
  public final boolean hasUnread()
  {
    return getUnreadCount() != 0;
  }
  public final boolean isTyping()
  {
    return session == null ? false : session.isTyping();
  }

  // ----------------------------------------------------------------
  // Gets the menu item
  //
  public final ScreenCommand getMenuItem( int item, int icon )
  {
    // Item 4 always gives CHAT. Items 5 to 7 try voice, video and then file, starting from the
    // item's own entry point: item 5 with recording unsupported but video usable yields VIDEO, and
    // item 7 yields FILE or nothing. An item outside 4 to 7, or no usable media, returns null.
    ScreenCommand cmd = null;
    
    switch (item)
    {
      case 4:
        cmd = ScreenCommand.CHAT;
        break;
      case 5:
        // Each case falls through to the next media command when its feature is off, on the phone
        // or for this contact.
        if(MXit.supportsRecording && isVoiceEnabled()) { cmd = ScreenCommand.VOICE; break; }
        // falls through
      case 6:
        if(MXit.mediaEnabled && isVideoEnabled()) { cmd = ScreenCommand.VIDEO; break; }
        // falls through
      case 7:
        if(MXit.supportsFileConnection && isFileSharing()) cmd = ScreenCommand.FILE;
        break;
    }

    // With icon -1 the shared constant is returned; any other icon builds a new ScreenCommand from
    // cmd and the icon.
    if (icon != -1 && cmd != null)
      cmd = new ScreenCommand( cmd, icon );
    
    return cmd;
  }

  // ----------------------------------------------------------------
  // Builds the presence menu
  //
  public final void buildMenu()
  {
    // Presence menu
    //
    if( !isPrivileged() )
    {
      // session is read directly here, so this must run only after the field is assigned, as
      // getSession does. Contacts that are not privileged get chat plus one media command per
      // feature the phone supports.
      session.addCommand( ScreenCommand.CHAT );
      if ( MXit.supportsRecording ) { session.addCommand( getMenuItem( 5, -1 ) ); }
      if ( MXit.mediaEnabled ) { session.addCommand( getMenuItem( 6, -1 ) ); }
      if ( MXit.supportsFileConnection ) { session.addCommand( getMenuItem( 7, -1 ) ); }
    }
    else if ( isAdmin() )
    {
      // Admins get this one extra command instead of the chat and media ones.
      session.addCommand( new ScreenCommand( 146, Command.OK, 4, (short)187 ) );
    }
    
    session.addCommand( ScreenCommand.PROFILE );
    ContactTools.addChatCommands( this, session );

    // hasSession is already true at this point, so this reads the session's options; REMOVE is
    // added unless bit 4 is set there.
    if ( !hasSession() || (getSession().options & 4) == 0 )
      session.addCommand( ScreenCommand.REMOVE );
    
    // Broadcast menu
    //
    if (isBroadcast())
    {
      // Broadcast contacts get two commands only when authorized and two more in every case.
      if (authorized)
      {
        session.addCommand( new ScreenCommand( 606, Command.OK, 5, (short)92 ) );
        session.addCommand( new ScreenCommand( 643, Command.OK, 5, (short)223 ) );
      }
      session.addCommand( new ScreenCommand( 608, Command.OK, 4, (short)93 ) );
      session.addCommand( new ScreenCommand( 607, Command.OK, 5, (short)94 ) );
    }
  }

  // ----------------------------------------------------------------
  // Additional gets and sets
  //
  public final ContactSession getSession()
  {
    // The session is assigned before buildMenu runs, because buildMenu reads the field and calls
    // hasSession and getSession; assigning it later would make getSession recurse.
    if (session == null)
    {
      session = new ContactSession( App.canvas, nickname, 38, this );
      session.init();
      buildMenu();
    }

    return session;
  }

  public final void resetStale( boolean resetSystem )
  {
    // System contacts stay stale unless resetSystem is true.
    if( resetSystem || !isSystemContact() )
      stale = false;
  }

  public final static int getTypeCode( int configLocation )
  {
    return infoTable[ configLocation ][0];
  }

  public final static int getTypeIndex( int kind )
  {
    // Kinds 8, 9 and 12 share row 1. Otherwise the first row whose column 0 equals the kind wins,
    // so kind 0 gives row 0, kind 1 row 2 rather than row 3, and kind 25 row 7; an unknown kind
    // gives row 0.
    switch( kind )
    {
      case 8:
      case 9:
      case 12:
        return 1;
    }

    for( int i = 0; i < infoTable.length; ++i )
    {
      if( infoTable[i][0] == kind )
        return i;
    }

    return 0;
  }

  public static void setTableValue( int configLocation, int tableLocation, int value )
  {
    infoTable[configLocation][tableLocation] = value;
  }

  public final static String getTypeName( int configLocation )
  {
    // Column 1 holds a string id that is passed to MXit.getStringById.
    return MXit.getStringById(infoTable[configLocation][1]);
  }

  public final static int getTableField( int configLocation, int tableLocation )
  {
    return infoTable[configLocation][tableLocation];
  }

  public final static int getTableFieldNext( int configLocation, int tableLocation )
  {
    return infoTable[configLocation][tableLocation + 1];
  }
  
  public final static int getTableFieldAfterNext( int configLocation, int tableLocation )
  {
    return infoTable[configLocation][tableLocation + 2];
  }
  
  public final static int getTableLimit( int configLocation, int tableLocation )
  {
    return infoTable[configLocation][5];
  }

  private int getSortRank()
  {
    // Lower ranks sort first within one address: service notice 0, the kind-1003 pseudo contact 1,
    // admin 2, role 'P' 3, role 'R' 4 as the only privileged role left, states 1 to 5 rank 5 and
    // everything else 6.
    if ( isServiceNotice() )
      return 0;
    else if ( isPseudoContact() )
      return 1;
    else if ( isPrivileged() )
      return isAdmin() ? 2 : (role == 'P' ? 3 : 4);

    switch ( state )
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        return 5;
      default:
        return 6;
    }
  }

  public static Contact findServiceContact( int gatewayType )
  {
    // Each gateway type and its matching kind map to the bit that getContactsByFlags gives that
    // kind: 4 or 19 find a kind-19 contact, 5 or 22 kind 22, 6 or 23 kind 23, 7 or 1006 kind 1006.
    // Other values, or no such contact, give null.
    switch( gatewayType )
    {
      case 4:    case 19:   return getFirstByFlags( 131072 );
      case 5:    case 22:   return getFirstByFlags( 1048576 );
      case 6:    case 23:   return getFirstByFlags( 2097152 );
      case 7:    case 1006: return getFirstByFlags( 33554432 );
    }
    
    return null;
  }

  public final static int getIconIndex( int typeCode, int statusCode )
  {
    // Unlisted statuses, 0 among them, keep offset 2. Status 4 gives 18, except for group kinds
    // and kind 1, where it gives 1.
    int offset = 2;

    // Offset by status
    switch ( statusCode )
    {
      case -2: offset = 3; break;
      case 1: case 3: offset = 0; break;
      case 2: case 5: offset = 1; break;
      case 4: offset = !isGroupType( typeCode ) && typeCode != 1 ? 18 : 1; break;
    }

    // Adjust for the contact type
    switch ( typeCode )
    {
      // Worked: typeCode 2 with status 1 gives 0 + 4 = 4, and with status 4 it gives 1 + 4 = 5.
      // typeCode 0 with status 4 falls through to return 18, and kinds 14 and 1002 return 26
      // whatever the status.
      case 1: case 1007: return offset + 48;
      case 2: return offset + 4;
      case 3: return offset + 40;
      case 14: case 1002: return 26;
      case 18: return offset + 44;
      case 25: return offset + 53;
    }

    return offset;
  }

  // Get the display name from the contact
  public final String getDisplayName()
  {
    // Kind 1 shows its login. Service notices, announcements, conferences and bots show the login
    // up to '@', so 'news@host' gives 'news', or the nickname when the login has no '@'. Every
    // other kind gets the same fixed string.
    if( kind == 1 )
      return login;
    else if( isServiceNotice() || isAnnouncement() || isConference() || isBot() )
    {
      return login.indexOf('@') == -1 ? nickname : login.substring(0,login.indexOf('@'));
    }

    return MXit.getStringById(329);
  }

  public final void copyFrom( Contact contact )
  {
    // A blank nickname or address in the update keeps the current value. A non-blank
    // originalAddress on the update replaces the address with its trimmed value.
    login = contact.login;
    if( contact.nickname.trim().length() > 0 )
      nickname = contact.nickname;
    if( contact.address.trim().length() > 0 )
      address = contact.address;
    if( !MXit.isBlank( contact.originalAddress ) )
      address = contact.originalAddress.trim();

    // stale is computed before state is overwritten and is true only when the state changes;
    // expireStale clears it once the timestamp set next is more than 60000 ms old.
    stale = state != contact.state;

    timestamp = System.currentTimeMillis();
    state = contact.state;
    level = contact.level;
    detail = contact.detail;
    // A role of 0 in the update leaves the current role.
    if( contact.role != 0 )
      role = contact.role;
    statusText = contact.statusText;
    ready = contact.ready;
    
    // Once ready, queued messages for this login are delivered, and deliver sees ready true so it
    // does not requeue them. The i-- after each removal keeps the loop on the element that slid
    // into the freed slot.
    if( ready )
    {
      for( int i = 0; i < pendingMessages.size(); ++i )
      {
        ChatMessage msg = (ChatMessage)pendingMessages.elementAt(i);
        if( login.equals( msg.owner.login ) )
        {
          deliver( msg );
          pendingMessages.removeElementAt( i-- );
        }
      }
    }
  }

  public final boolean isConnectedState()
  {
    return state == 1 || state == 2 || state == 4;
  }

  // ----------------------------------------------------------------
  // Localised name of the contact's state
  //
  public final String getStateName()
  {
    // States with no case, such as 5 or -2, use string id 0.
    int id = 0;
    switch( state )
    {
      case 0:
      case 7:
        id = 369;
        break;
      case 1:
      case 3:
        id = 365;
        break;
      case 2:
        id = 366;
        break;
      case 4:
        id = 368;
        break;
    }
    return MXit.getStringById( id ).toLowerCase();
  }

  // ----------------------------------------------------------------
  // Localised name of the contact's level
  //
  public final String getLevelName()
  {
    // Levels up to 15 map to id 901 plus the level, so level 3 gives 904; higher levels fall back
    // to 901.
    return MXit.getStringById( level <= 15 ? level + 901 : 901 );
  }
  
  public final static boolean takeSavedExpanded( String address )
  {
    // Each saved value is returned once and then removed, so a second call for the same address
    // returns false, as does a missing entry.
    if( savedExpanded == null )
      return false;

    Boolean result = (Boolean)savedExpanded.get( address );
    if( result != null )
    {
      savedExpanded.remove( address );
      return result.booleanValue();
    }

    return false;
  }

  public final static Contact findByLogin( String login )
  {
    synchronized( contacts )
    {
      // Returns the first match in list order, or null when none matches; the comparison is exact
      // and case-sensitive.
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);
        if( c.login.equals( login ) )
          return c;
      }
    }

    return null;
  }
  
  public final static Contact findByNickname( String nickname )
  {
    synchronized( contacts )
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);
        if( c.nickname.equals( nickname ) )
          return c;
      }
    }

    return null;
  }

  // Get contact by full name
  public final static Contact findByFullName( String name )
  {
    synchronized( contacts )
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);
        // Contacts without a full name are skipped.
        if( c.fullName != null && c.fullName.equals( name ) )
          return c;
      }
    }

    return null;
  }

  // Collect the contacts whose type flag matches the given flags
  public final static Vector getContactsByFlags( int flags )
  {
    // Build a result set of contacts
    Vector result = new Vector();
    synchronized( contacts )
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);

        // The signed-in account is never included, not even through bit 0x40.
        if ( c == MXit.currentAccount )
          continue;

        int flag;
        // Each kind maps to one bit, so callers OR bits together to ask for several kinds.
        // Privileged one-to-one contacts get their own bit instead of 4, and unlisted kinds map to
        // 0, which only 0x40 reaches. Example: flags 8 | 32 returns every bot and conference in
        // list order.
        switch ( c.kind )
        {
          case -1:
          case 0:
            flag = 4;
            if( c.isPrivileged() )
              flag = 67108864;
            break;
          case 1:                         flag = 16384; break;
          case 2: case 3: case 18:
          case 25:                        flag = 16; break;
          case 8:                         flag = 8; break;
          case 9:                         flag = 32; break;
          case 11:                        flag = 16809984; break;
          case 12:                        flag = 8192; break;
          case 13:                        flag = 4096; break;
          case 19:                        flag = 131072; break;
          case 22:                        flag = 1048576; break;
          case 23:                        flag = 2097152; break;
          case 1002: case 1005:
          case 1007:                      flag = 8388608; break;
          case 1003:                      flag = 16777216; break;
          case 1006:                      flag = 33554432; break;
          default:                        flag = 0; break;
        }

        // Bit 0x40 in flags matches every contact except MXit.currentAccount.
        if ( (flags & 0x40) != 0 || (flag & flags) != 0 )
          result.addElement( c );
      }
    }

    return result;
  }

  // Get any contact of a specific type by flags
  public final static Contact getFirstByFlags( int flags )
  {
    Vector result = getContactsByFlags( flags );
    // The first match in list order, or null when nothing matches.
    return result.isEmpty() ? null : (Contact)result.firstElement();
  }
  
  public final static int getContactCount()
  {
    return contacts.size();
  }

  public final static void addContact( Contact newContact, boolean check )
  {
    // A null contact is ignored.
    if (newContact == null) return;

    synchronized( contacts )
    {
      int size = contacts.size();

      // Limit the number of contacts
      if( size > 1000 && newContact != MXit.currentAccount && !newContact.isAdmin() )
      {
        // Beyond 1000 entries only the signed-in account and admins are still added. The first
        // overflow also sets App.rosterOverflow, deletes the stored roster for this login, zeroes
        // the settings timestamp and reconnects; later overflows just drop the contact.
        if( App.rosterOverflow == 0 )
        {
          App.rosterOverflow = 1;
          MXit.deleteStore( "rc_" + MXit.currentAccount.login );
          MXit.settingsTimestamp = 0;
          App.session.reconnect();
        }
        return;
      }
      
      // The list view is refreshed before the insert, on both the ordered and the unordered path.
      App.contactList.refresh( 4 );
      // Without check, the contact is appended unordered and sortPending is raised so that a later
      // sortAll can order the list.
      if( !check )
      {
        sortPending = true;
        contacts.addElement( newContact );
        return;
      }

      // On the ordered path the contact goes before the first entry it compares below. Failing
      // that, a non-system contact with a non-blank address is placed right after an entry with
      // its address whose next entry has a different address, which keeps same-address contacts
      // together; otherwise it is appended.
      for( int i = 0; i < size; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);

        if( newContact.compareWith( c ) < 0 )
        {
          contacts.insertElementAt( newContact, i );
          return;
        }
        else if( i + 1 < size )
        {
          // The last entry has no next entry to look at, so a run of matching addresses at the end
          // of the list leads to the append below.
          if( newContact.isSystemContact() || MXit.isBlank( newContact.address )
              || !c.address.equals( newContact.address ) )
            continue;

          Contact n = (Contact)contacts.elementAt(i+1);
          if( !n.address.equals( newContact.address ) )
          {
            contacts.insertElementAt( newContact, i+1 );
            return;
          }
        }
      }

      // Add the element at the end
      contacts.addElement( newContact );
    }
  }

  public final static void removeContact( Contact contact, boolean check )
  {
    if( contact == null ) return;
    synchronized( contacts )
    {
      // When this exact object is not in the list, the entry with the same login is removed
      // instead.
      if( !contacts.contains( contact ) )
      {
        contact = findByLogin( contact.login );
      }

      contacts.removeElement( contact );
      // The list view is refreshed only when check is true.
      if( check )
        App.contactList.refresh( 4 );
    }
  }

  // ----------------------------------------------------------------
  // Removes the contact, restores its original kind and adds it back in order
  //
  public static void reinsertContact( Contact contact )
  {
    // Removal comes first so the ordered re-add cannot leave a duplicate. The kind is set
    // directly, not through setKind, so the flags stay as they were; resetTypes applies the same
    // mapping through setKind.
    removeContact( contact, false );
    if( contact.isDeleted() )
      contact.kind = 0;
    else if( contact.kind == 1002 )
      contact.kind = 14;
    else if( contact.kind == 1007 )
      contact.kind = 1;
    addContact( contact, true );
  }

  public final static Vector getByAddress( String address )
  {
    Vector result = new Vector();
    synchronized (contacts)
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);

        // System contacts are left out, so an empty result means that only system entries, or
        // none, share the address; purgeMarked relies on this.
        if ( !c.address.equals( address ) )
          continue;
        else if( c.isSystemContact() )
          continue;

        result.addElement( c );
      }
    }

    return result;
  }

  public final static Contact findOnlineByAddress( String address )
  {
    synchronized (contacts)
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);

        // Only system contacts match: the first system contact with this address is returned.
        if ( !c.isSystemContact() || !c.address.equals( address ) )
          continue;

        return c;
      }
    }

    return null;
  }

  public final static void updateGroupId( Contact contact )
  {
    synchronized (contacts)
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);
        // Every contact with the same address, the given one included, takes its group id.
        if ( c.address.equals( contact.address ) ) c.groupId = contact.groupId;
      }
    }
  }

  public final static void markForRemoval( int type )
  {
    synchronized( contacts )
    {
      for( int i = 0, count = contacts.size(); i < count; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);
        // Entries are only flagged here; purgeMarked does the removal.
        if ( c.kind == type )
          c.pendingRemoval = true;
      }

      // For group kinds 2, 3, 18 and 25, the first contact of the matching gateway kind is flagged
      // as well: 2 flags a kind-19 contact, 3 kind 22, 18 kind 23 through the default bit, and 25
      // kind 1006.
      if ( (type >= 2 && type <= 3)
      || type == 18 || type == 25 )
      {
        int flag = 2097152;
        switch( type )
        {
          case 2: flag = 131072; break;
          case 3: flag = 1048576; break;
          case 25: flag = 33554432; break;
        }
        
        Contact c;
        if ( (c = getFirstByFlags( flag )) != null )
          c.pendingRemoval = true;
      }
    }
  }

  public final static void purgeMarked()
  {
    synchronized( contacts )
    {
      // Walking backwards means that removing the current entry never shifts an entry still to be
      // visited.
      for( int i = contacts.size(); i-- > 0; )
      {
        Contact contact = (Contact)contacts.elementAt(i);

        if( !contact.pendingRemoval )
          continue;

        contacts.removeElement( contact );

        // hasSession is checked first, so no session is created just to close it.
        if ( contact.hasSession() )
        {
          ContactSession s = contact.getSession();
          if( MXit.customListEnabled ) App.chatList.removeItem( s );
          s.close();
        }

        // Only contacts that are neither service notices nor system contacts, and that have a
        // non-blank address, can trigger the cleanup of the system contact at their address.
        if ( contact.isRemovable() )
        {
          Vector sameAddress = getByAddress( contact.address );
          if ( sameAddress.isEmpty() )
          {
            // Once no non-system contact with this address is left, the system contact for that
            // address is removed as well. Where it lay below i, the list there is one shorter.
            int at = contacts.indexOf( findOnlineByAddress( contact.address ) );
            if ( at >= 0 )
              contacts.removeElementAt( at );
            if ( at >= 0 && at < i )
              --i;
          }
        }
      }
    }
  }

  public final boolean isRemovable()
  {
    return !isServiceNotice() && !isSystemContact() && !MXit.isBlank( address );
  }

  public final static boolean isDisabledGatewayAddress( String address )
  {
    int gate = -1;
    // The first marker found picks slot 4, 5, 6 or 7, tested in that order. The result is true
    // only when a marker is found and MXit reports that slot as disabled.
    if( address.indexOf( "_msn" ) != -1 ) gate = 4;
    else if( address.indexOf( "_yahoo" ) != -1 ) gate = 5;
    else if( address.indexOf( "_gtalkgateway" ) != -1 ) gate = 6;
    else if( address.indexOf( "_facebookgateway" ) != -1 ) gate = 7;
    
    if( gate != -1 && !MXit.isSlotEnabled(gate) ) return true;
    return false;
  }
  
  /**
   * Detects gateway contacts by their login and updates their kind.
   */
  public final boolean resolveGatewayKind()
  {
    // Apply Gateway types
    int kind = this.kind;

    // Only bots and contacts already of a gateway kind, with '_gateway@' in their login, are
    // examined. Each nested test takes its branch when the kind already matches or the login has
    // that branch's prefix, so an existing gateway kind wins over the prefix. The branch taken
    // enables slot 4 for kind 19, 5 for 22, 6 for 23 or 7 for 1006.
    if( (isBot() || isGatewayKind(kind)) && login.indexOf( "_gateway@" ) != -1 )
    {
      // Try and establish the kind of gateway
      if( kind != 19 && !login.startsWith( "msn" ) )
      {
        if( kind != 22 && !login.startsWith( "yahoo" ) )
        {
          if( kind != 23 && !login.startsWith( "gtalk" ) )
          {
            if( kind == 1006 || login.startsWith( "facebook" ) )
            {
              // Facebook gateway
              MXit.setSlotEnabled( 7, true );
              kind = 1006;
            }
          }
          else
          {
            // GTalk gateway
            MXit.setSlotEnabled( 6, true );
            kind = 23;
          }
        }
        else
        {
          // Yahoo gateway
          MXit.setSlotEnabled( 5, true );
          kind = 22;
        }
      }
      else
      {
        // MSN gateway
        MXit.setSlotEnabled( 4, true );
        kind = 19;
      }

      // Set the kind of this contact
      setKind(kind);
    }

    // Worked: a bot whose login contains '_gateway@' but none of the prefixes fails every test,
    // setKind reapplies kind 8, and false is returned.
    return isGatewayKind(kind);
  }

  private static boolean isGatewayKind( int kind )
  {
    return kind == 19 || kind == 22 || kind == 23
        || kind == 1006;
  }

  public final int getGatewayIndex()
  {
    // Reverses the slot mapping of resolveGatewayKind; any non-gateway kind gives 6.
    switch( kind )
    {
      case 19:         return 4;
      case 22:         return 5;
      case 23:         return 6;
      case 1006:       return 7;
    }

    return 6;
  }

  public final static boolean isGroupType( int kind )
  {
    return kind == 2 || kind == 3
        || kind == 18 || kind == 25;
  }

  public final static boolean isPrimaryType( int configLocation )
  {
    // Column 11 is tested here, and column 12 by the two status checks below; setTableStatus
    // writes column 12.
    return infoTable[configLocation][11] == 1;
  }

  public static final void setTableStatus( int contactCode, int status )
  {
    infoTable[ contactCode ][ 12 ] = status;
  }

  public final static boolean isActiveType( int type )
  {
    return infoTable[type][12] == 1;
  }

  public final static boolean isPassiveType( int type )
  {
    return infoTable[type][12] == 2;
  }

  // ----------------------------------------------------------------
  // Drops the second image of up to five contacts to free memory
  //
  public static boolean releaseImages()
  {
    boolean released = false;
    int remaining = 5;
    synchronized( contacts )
    {
      // Only the second slot is dropped, both the image and any undecoded data, and the signed-in
      // account is skipped. The loop stops after five contacts.
      for( int i = 0, size = contacts.size(); i < size && remaining > 0; ++i )
      {
        Contact c = (Contact)contacts.elementAt(i);
        if( c != MXit.currentAccount && (c.avatars[1] != null || c.avatarData[1] != null) )
        {
          c.avatars[1] = null;
          c.avatarData[1] = null;
          released = true;
          remaining--;
        }
      }
    }
    // Garbage collection is requested even when nothing was released.
    Runtime.getRuntime().gc();
    return released;
  }

  public final static boolean expireStale()
  {
    boolean result = false;
    int i,c;
    synchronized( contacts )
    {
      for ( i = 0, c = contacts.size(); i < c; ++i )
      {
        Contact contact = (Contact)contacts.elementAt(i);

        // A stale contact is cleared once more than 60000 ms have passed since its timestamp, and
        // the timestamp is renewed; the result tells whether any contact changed.
        if ( contact.stale && contact.timestamp + 60000 < System.currentTimeMillis() )
        {
          contact.timestamp = System.currentTimeMillis();
          contact.stale = false;
          result = true;
        }
      }
    }

    return result;
  }

  public final static void sortAll()
  {
    // sortPending stays true while the sort runs and is cleared afterwards, which also clears a
    // flag raised by an unordered addContact.
    sortPending = true;
    synchronized( contacts )
    {
      sortContacts( contacts );
    }
    sortPending = false;
  }

  private static void quickSort(Contact[] v, int start, int end)
  {
    // The middle element is the pivot, and its slot receives v[start], which leaves position s as
    // a hole. Each element ordering below the pivot moves into the hole, the hole advances one
    // place, and the element found there moves to where the smaller one was.
    int pi = start + ((end - start) >> 1);
    Contact p = v[pi];
    v[pi] = v[start];
    int s = start;
    for (int l = start + 1; l <= end; l++) {
      if (p.compareWith(v[l]) > 0) {
        v[s] = v[l];
        s++;
        v[l] = v[s];
      }
    }
    // Ranges of one element need no sorting. Neither recursion touches index s, and the pivot is
    // written there last.
    if (s - start > 1) {
      quickSort(v, start, s - 1);
    }
    if (end - s > 1) {
      quickSort(v, s + 1, end);
    }
    v[s] = p;
  }

  public final static void sortContacts(Vector vec)
  {
    // Lists of zero or one entry are left as they are. Otherwise the Vector is copied out, sorted
    // as an array and refilled in order.
    int len = vec.size();
    if (len > 1) {
      Contact[] v = new Contact[len];
      vec.copyInto(v);
      quickSort(v, 0, len - 1);
      vec.removeAllElements();
      for (int i = 0; i < len; i++) {
        vec.addElement(v[i]);
      }
    }
  }

  private final int compareWith(Contact contact)
  {
    // Do system contact sort
    if (address.equals(contact.address))
    {
      // Within one address the system contact comes first, checked on this side before the other,
      // then the lower sort rank, then the nickname ignoring case.
      if( isSystemContact() ) return -1;
      else if( contact.isSystemContact() ) return 1;
      if (getSortRank() == contact.getSortRank())
      {
        return nickname.toLowerCase().compareTo(contact.nickname.toLowerCase());
      }
      else
      {
        return getSortRank() < contact.getSortRank() ? -1 : 1;
      }
    }

    // Across addresses, service notices lead. When both addresses are non-blank, the pseudo
    // contact and then privileged contacts come next, and the rest order by address ignoring case.
    // Example: a privileged contact at 'b' sorts before a plain one at 'a'.
    if( isServiceNotice() ) return -1;
    else if( contact.isServiceNotice() ) return 1;
    if( !MXit.isBlank( address ) && !MXit.isBlank( contact.address ) )
    {
      if( isPseudoContact() ) return -1;
      else if( contact.isPseudoContact() ) return 1;
      if( isPrivileged() ) return -1;
      else if( contact.isPrivileged() ) return 1;
    }
    
    return address.toLowerCase().compareTo(contact.address.toLowerCase());
  }

  public static void resetTypes()
  {
    synchronized( contacts )
    {
      int i, c = contacts.size();
      for( i = 0; i < c; ++i )
      {
        Contact contact = (Contact)contacts.elementAt(i);
        // Kinds 1005, 1002 and 1007 revert to 0, 14 and 1. Every contact, changed or not, has
        // setKind reapplied, which for kinds that do not clear flags only ORs in more bits.
        contact.setKind( contact.kind == 1005 ? 0 : contact.kind == 1002
          ? 14 : contact.kind == 1007 ? 1 : contact.kind );
      }
    }
  }

  // ----------------------------------------------------------------
  // Clear all the avatar data
  //
  public final void clearAvatars()
  {
    // Both the decoded images and any undecoded data are dropped, and dirty is raised.
    avatarId = null;
    avatars[0] = null;
    avatars[1] = null;
    avatarData[0] = null;
    avatarData[1] = null;
    dirty = true;
  }

  // ----------------------------------------------------------------
  // Turn the pending image data into images
  //
  public final static void loadAvatars()
  {
    synchronized (contacts)
    {
      for( int i = 0, size = contacts.size(); i < size; ++i )
      {
        Contact contact = (Contact)contacts.elementAt(i);

        // First image
        if (contact.avatarData[0] != null)
        {
          // The pending bytes are dropped once decoded, so each image is built only once.
          contact.avatars[0] = MXit.createImage( contact.avatarData[0] );
          contact.avatarData[0] = null;
        }

        // Second image
        if (contact.avatarData[1] != null)
        {
          contact.avatars[1] = MXit.createImage( contact.avatarData[1] );
          contact.avatarData[1] = null;
        }
      }
    }
  }

  public final String getStatusTextOrDefault()
  {
    // Roles 'P' and 'R' get their own default text and every other role gets a third one; a
    // non-blank status text is returned unchanged.
    return MXit.isBlank(statusText) ? MXit.getStringById(role == 'P' ? 1082
      : role == 'R' ? 1083 : 1085)
      : statusText;
  }
  
  // ----------------------------------------------------------------
  // Ensure system contact
  //
  public final void ensureSystemContact()
  {
    // A blank statusText fills stateText, not statusText, with the same role default that
    // getStatusTextOrDefault uses.
    if (MXit.isBlank(statusText))
    {
      stateText = MXit.getStringById(role == 'P' ? 1082
        : role == 'R' ? 1083 : 1085);
    }

    // Make sure the system group contact exists
    if( findOnlineByAddress( MXit.getStringById(299) ) == null )
    {
      // Created only when no system contact holds this address. It starts as kind 11 from the
      // constructor, setKind(1003) cuts its flags back to 0x840, and it is appended unordered,
      // which raises sortPending.
      Contact sys = new Contact( 0, MXit.getStringById(299) );
      sys.setKind( 1003 );
      sys.enabled = false;
      addContact( sys, false );
    }

    // Keep the old address and move the contact to the system address
    if( address != null && MXit.isBlank( originalAddress ) )
    {
      // originalAddress is set only the first time, so repeated calls do not overwrite the real
      // address with the system one.
      originalAddress = address;
    }

    // The address is switched even when it was null.
    address = MXit.getStringById(299);
  }

  // Contact members
  public int               kind, flags;
  public int               groupId = 0;                       //!< Group identity
  public String            address;                           //!< Contact address
  public String            originalAddress;                   //!< Contact original address
  public String            firstName;                         //!< Contact first name
  public String            login;                             //!< Contact login
  public String            nickname;                          //!< Contact nickname
  public String            pictureId;                         //!< Id of its picture
  public String            fullName;
  public String            birthDate;
  public String            avatarId;                          //!< Avatar ID
  public String            mobileNumber;                      //!< Mobile number
  public String            email;
  public Image avatars[] = new Image[2];                      //!< Images
  public byte[][] avatarData = new byte[2][];                 //!< Image data not yet decoded
  public long              lastSeen;
  /**
   * Set to the current time in ms by copyFrom and expireStale; expireStale compares it with now.
   */
  public long              timestamp;
  public int               score;                             //!< Contact score
  public int               level;                             //!< Contact level
  public int               detail;                            //!< Contact detail
  public int               gender = 2;                        //!< Contact gender
  public int               extraFlags;                        //!< Contact extra flags
  public int               state;                             //!< Contact state
  public int               statusFlags;                       //!< Contact status flags
  public String            comment;                           //!< Comment
  public char              role;                              //!< Contact role
  public String            inviteText;                        //!< Invitation text
  public String            stateText, encryptionKey, lastName; //!< Contact state text
  public String            statusText;                        //!< Contact status text
  public boolean           enabled = true;                    //!< Contact enabled state
  public boolean           dirty = false;                     //!< Dirty flag
  public boolean           stale;                             //!< Contact stale flag
  /**
   * Raised by every deliver call.
   */
  public boolean           pendingLoad;
  public boolean           ready = true;                      //!< Ready flag
  private boolean          pendingRemoval;                    //!< Pending removal flag
  public boolean           authorized;
  public boolean           visible = true;
  public boolean           expanded;                          //!< Group header expanded
  public int               indicator;                         //!< Chat-list indicator state
  public int               sessionId;                         //!< Port of its own transport session, 0 for the default
  private ContactSession   session;
  /**
   * The shared roster; most static methods here lock on it before reading or changing it.
   */
  public static Vector     contacts = new Vector();
  /**
   * Raised by unordered adds and while sortAll runs.
   */
  public static boolean    sortPending;
  /**
   * Maps an address to a Boolean that takeSavedExpanded hands out only once.
   */
  public static Hashtable  savedExpanded = new Hashtable();
  /**
   * Messages held for contacts that are not ready, shared by all contacts and drained by copyFrom.
   */
  private static Vector    pendingMessages = new Vector();

  /**
   * One row per type with 13 columns: column 0 is the kind code that getTypeIndex matches, and
   * column 1 a string id for getTypeName. setTableValue and setTableStatus change rows at run
   * time.
   */
  private static int infoTable[][] =
  {
    { 0, 254, 241, 0, 64, 3, 256, 65538, 6, 272, 0, 0, 0 },
    { 0, 257, 258, 0, 48, 1, 361, 65536, 32, 272, 0, 0, 0 },
    { 1, 259, 260, 1, 64, 1, 361, 65536, 32, 272, 0, 0, 0 },
    { 1, 261, 262, 1, 64, 1, 361, 65536, 32, 272, 0, 0, 0 },
    { 2, 263, 264, 1, 64, 3, 361, 65536, 32, 265, 0, 0, 0 },
    { 3, 268, 269, 0, 64, 1, 361, 65536, 32, 272, 0, 0, 0 },
    { 18, 261, 262, 0, 64, 1, 361, 65536, 32, 272, 0, 0, 0 },
    { 25, 167, 168, 0, 64, 1, 361, 65536, 32, 272, 0, 0, 0 }
  };
}
