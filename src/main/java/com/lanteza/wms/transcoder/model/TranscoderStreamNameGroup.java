/*
 * Groups member streams under one name and publishes that group to the app instance's stream map,
 * with a media list holding one rendition per member. init expands the name, drops members whose
 * destination is disabled or missing and makes the group active. send then checks member codecs
 * and, if members remain, registers the group; shutdown unregisters it if it was sent. Every
 * mutable field is guarded by one lock object, which addMember also hands to each member.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: the group starts in STATE_PREINIT, init moves it to STATE_ACTIVE and
	 * shutdown to STATE_SHUTDOWN; send does nothing unless the state is STATE_ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;

    /**
     * Guards name, members, nameGroup, lifecycle and isSent; addMember hands it to each member so
     * both sides lock the same object.
     */
    protected Object lock = new Object();

	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
    protected MediaList mediaList = new MediaList();
    protected MediaStreamMapGroup nameGroup = null;
	/**
	 * The only segment of mediaList; addMember and removeMember add and remove each member's
	 * rendition here.
	 */
	protected MediaListSegment mediaListSegment = new MediaListSegment();

    protected LiveStreamTranscoder liveStreamTranscoder = null;
    protected TranscoderStream transcodingStream = null;

    protected int lifecycle = STATE_PREINIT;
    /**
     * True once send has registered the group; shutdown clears it, and while it is set send and
     * checkRediness return at once.
     */
    protected boolean isSent = false;
    
    
    public TranscoderStreamNameGroup()
    {
    	
    	// Attach the segment once so renditions added later by addMember show up in mediaList.
    	mediaList.addSegment(mediaListSegment);
    }
    
    /**
     * Registers the group if it is active and not yet sent: the state checks run under the lock,
     * the codec check may remove members, and only if some remain is the group added to the stream
     * map and isSent set.
     */
    public void send(LiveStreamTranscoder liveStreamTranscoder)
    {
    	synchronized(lock)
    	{
        	if(isSent)
        		return;

        	if(lifecycle != STATE_ACTIVE)
        		return;
    	}
   
    	TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
    	
    	// Runs before members are counted because it removes members with an unsupported codec; if
    	// it removes them all, nothing is registered and the warning below is logged.
    	validateMemberCodec(liveStreamTranscoder, transcodingStream);
    	
    	boolean isNameGroupStart = false;
    	
    	int memberCount = 0;
    	synchronized(lock)
    	{
    		memberCount = members.size();
    	}
    	
    	if(memberCount > 0)
    	{
    		addInternal(liveStreamTranscoder);
    		
        	synchronized(lock)
        	{
        		// shutdown only unregisters when isSent is true, so if it ran while addInternal
        		// was registering, the registration is still in place and must be undone here
        		// instead of setting isSent.
        		if(lifecycle == STATE_ACTIVE)
        		{
        			isSent = true;
        		}
        		else
        		{
        			isNameGroupStart = true;
        		}
        	}
        	
        	// shut down while registering: take the group back out
        	if(isNameGroupStart)
        	{
        		removeInternal(liveStreamTranscoder);
        	}
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.toString(38 - -14, "")+liveStreamTranscoder.getContextStr()+FileChunk.toString(-65 - -42, "")+getName());
    	}
    }
    
	/**
	 * Builds a new MediaStreamMapGroup from the name, the media list and a snapshot of member
	 * names, adds it to the stream map, then stores it for removeInternal and notifies the
	 * transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
    	// look up the MediaStreamMap for this app instance
        MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
        
    	MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
    	nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

    	List<TranscoderStreamNameGroupMember> tmpmembers = new ArrayList<TranscoderStreamNameGroupMember>();
        synchronized(lock)
        {
        	tmpmembers.addAll(members);
        }

    	for(TranscoderStreamNameGroupMember member : tmpmembers)
    	{
			String streamName = member.getName();
    		nameGroup.add(streamName);
    	}
    	
        streams.addNameGroup(nameGroup);
        
    	synchronized(lock)
    	{
        	this.nameGroup = nameGroup;
    	}

        liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
        
        WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.toString(31 + 89, "")+liveStreamTranscoder.getContextStr()+Base64.getChars("",55*11)+nameGroup.getName());
	}

	/**
	 * Takes the stored group and clears the field in one locked step, so of two calls only the
	 * first removes and notifies; with nothing stored it does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
    	// look up the MediaStreamMap for this app instance
        MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
        
    	MediaStreamMapGroup nameGroup = null;
        synchronized(lock)
        {
        	nameGroup = this.nameGroup;
        	this.nameGroup = null;
        }
        
        if(nameGroup != null)
        {
            streams.removeNameGroup(nameGroup);

        	liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
            
            WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.getChars("",13*57)+liveStreamTranscoder.getContextStr()+FileChunk.toString(-7 - 56, "")+nameGroup.getName());
        }
	}
    
	/**
	 * Must run before send, since only here does the state become STATE_ACTIVE; it also stores the
	 * transcoder and stream that checkRediness later passes to members.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;

		Map<String, String> props = new HashMap<String, String>();
		props.put(FileChunk.toString(20 + 118, ""), liveStreamTranscoder.getStreamName());
		// Expands the name with one property whose value is the transcoder's stream name.
		name = SystemUtils.expandEnvironmentVariables(name, props);
		
    	validateMembers(liveStreamTranscoder, transcodingStream);
		
    	synchronized(lock)
		{
        	lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Sets STATE_SHUTDOWN before checking isSent so a send still registering sees the new state
	 * and removes the group itself.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
    	boolean isNameGroupStart = false;
    	synchronized(lock)
    	{
    		lifecycle = STATE_SHUTDOWN;
        	if(isSent)
        	{
        		isSent = false;
        		isNameGroupStart = true;
        	}
    	}
    	
    	if(isNameGroupStart)
    		removeInternal(liveStreamTranscoder);
	}

	/**
	 * Asks each member to fill in its rendition and report gaps into rediness; once the group is
	 * sent it returns and rediness is left unchanged.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
        List<TranscoderStreamNameGroupMember> tmpmembers = null;

    	synchronized(lock)
    	{
        	if(isSent)
        		return;

        	tmpmembers = new ArrayList<TranscoderStreamNameGroupMember>();
        	tmpmembers.addAll(members);
    	}
        
    	if(tmpmembers != null && tmpmembers.size() > 0)
    	{
    		for(TranscoderStreamNameGroupMember member : tmpmembers)
    		{
    			member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
    		}
    	}
	}

	/**
	 * Keeps only members whose codecs pass: with audio on, the codec must be 10 or 2, and for 2
	 * the rendition's audio codec id must equal a fixed string; with video on, the codec must be
	 * 7. For example, an audio member whose destination has no audio settings gets -1 and is
	 * logged and removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
        List<TranscoderStreamNameGroupMember> tmpmembers = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
        	tmpmembers.addAll(members);
    	}
        
		for(TranscoderStreamNameGroupMember member : tmpmembers)
		{
			boolean goodcodec = true;
			
			if(member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String codecIdName = member.getMediaListRendition().getAudioCodecId();
				// A missing codec id is replaced by a fixed string for the log and the comparison
				// below.
				if(codecIdName == null)
					codecIdName = FileChunk.toString(976 / 242, "");
	
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars("",19*61)+liveStreamTranscoder.getContextStr()+Base64.getChars("",19*63)+member.getName()+Base64.getChars("",-4+90)+FLVUtils.audioCodecToString(audioCodec)+Base64.getChars("",59-43)+codecIdName+"");
					goodcodec = false;
				}
	
				if(audioCodec == 2)
				{
					if(!Base64.getChars("",-7 - -18).equals(codecIdName))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.toString(77 - 54, "")+liveStreamTranscoder.getContextStr()+FileChunk.toString(120 + 80, "")+member.getName()+FileChunk.toString(-39 - -2, "")+FLVUtils.audioCodecToString(audioCodec)+FileChunk.toString(435 / 63, "")+codecIdName+"");
						goodcodec = false;
					}
				}
			}
			
			if(member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String codecIdName = member.getMediaListRendition().getVideoCodecId();
				if(codecIdName == null)
					codecIdName = FileChunk.toString(51 * 33, "");

				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars("",-2-55)+liveStreamTranscoder.getContextStr()+FileChunk.toString(115 - 32, "")+member.getName()+FileChunk.toString(45 * 61, "")+FLVUtils.videoCodecToString(videoCodec)+FileChunk.toString(359 / 57, "")+codecIdName+"");
					goodcodec = false;
				}
			}
			
			if(!goodcodec)
			{
				removeMember(member);
			}
		}
	}
	
	/**
	 * Removes a member quietly when its destination is disabled and with a warning when the stream
	 * or session destination is missing; otherwise it turns off audio or video where the
	 * destination disables it, so the codec check then skips that side.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
        List<TranscoderStreamNameGroupMember> tmpmembers = new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
        	tmpmembers.addAll(members);
    	}
        
		for(TranscoderStreamNameGroupMember member : tmpmembers)
		{
			String streamname = member.getName();
			
	        TranscoderStreamDestination streamDestination = transcodingStream.getDestination(streamname);
	        TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
	        TranscoderSessionDestination streamSessionDestination = transcoderSession.getSessionDestination(streamname);

	        if(streamDestination != null && !streamDestination.isEnable())
	        {
	        	removeMember(member);
	        	continue;
	        }

	        if(streamDestination == null || streamSessionDestination == null)
	        {
	    		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.getChars("",38 - -13)+liveStreamTranscoder.getContextStr()+FileChunk.toString(11 * 41, "")+streamname);
	    		removeMember(member);
	    		continue;
	        }
	        
	    	synchronized(lock)
	    	{
		        if(streamDestination.isAudioDisable())
		        {
		        	member.isAudio = false;
		        }
		        
		        if(streamDestination.isVideoDisable())
		        {
		        	member.isVideo = false;
		        }
	    	}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock does not reach members already added; they keep the object they were
	 * given.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public String getName()
	{
    	synchronized(lock)
    	{
    		return name;
    	}
	}
	
	public int getMemberCount()
	{
    	synchronized(lock)
    	{
    		return members.size();
    	}
	}

	/**
	 * Returns the name with every occurrence of a fixed token replaced by replaceStr.
	 */
	public String getName(String replaceStr)
	{
		String tmpName = getName();
		if(tmpName == null)
			tmpName = FileChunk.toString(45 * 27, "")+name;
		return tmpName.replace(FileChunk.toString(92 + 95, ""), replaceStr);
	}

	public void setName(String newName)
	{
    	synchronized(lock)
    	{
    		name = newName;
    	}
	}
	
	/**
	 * The member takes this group's lock and its rendition joins the segment in the same locked
	 * step; the list does not reject a member added twice.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
    	synchronized(lock)
    	{
    		members.add(member);
    		member.setLock(lock);
    		mediaListSegment.addRendition(member.getMediaListRendition());
    	}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
    	TranscoderStreamNameGroupMember removedMember = null;
    	synchronized(lock)
    	{
    		members.remove(member);
    		mediaListSegment.removeRendition(member.getMediaListRendition());
    	}
    	return removedMember;
	}

	/**
	 * Returns a copy, so callers can iterate or change it without the lock and without touching
	 * the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember>tmpMembers= new ArrayList<TranscoderStreamNameGroupMember>();
    	synchronized(lock)
    	{
        	tmpMembers.addAll(members);
    	}
    	return tmpMembers;
	}
}
