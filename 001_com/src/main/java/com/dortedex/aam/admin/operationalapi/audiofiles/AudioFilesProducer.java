/*
 * Turns database change events on the aam_library_item table into audio file notifications on the
 * /topic/audiofiles websocket topic. For each event, processNotify parses the row, converts it
 * through AudioFilesService, and passes the result with an action to the inherited notify method.
 * The permission array, table list, topic and similarity test are supplied to BaseProducer through
 * the overridden getters. The nested class and documentThis exist only so the AsyncAPI annotations
 * have a concrete payload type to describe.
 */
package com.dortedex.aam.admin.operationalapi.audiofiles;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;
import com.dortedex.aam.admin.notification.base.WsActionType;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.NotificationUtil;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.github.springwolf.core.asyncapi.annotations.AsyncOperation;
import io.github.springwolf.core.asyncapi.annotations.AsyncPublisher;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

/**
 * The bean is created when the AudioFilesProducer.allowed property is missing or set to true, so
 * it can be switched off by setting it to false.
 */
@Component
@Slf4j
@ConditionalOnProperty(prefix = "AudioFilesProducer", name = "allowed", matchIfMissing = true)
public class AudioFilesProducer extends BaseProducer<AudioFiles> {

	private static final List<String> TABLES = List.of("aam_library_item");
	private static final String TOPIC = "/topic/audiofiles";
	private static final SecEPermission[] PERMISSIONS =  {SecEPermission.AAM_MUTE_API};

	/**
	 * Never called. The annotation lets Springwolf generate the AsyncAPI description for the
	 * topic.
	 */
	@SuppressWarnings("unused")
	@AsyncPublisher(operation = @AsyncOperation(channelName = "endpoint: /api/v1.1/notifications topic: " +TOPIC,
			description = "Operational API websocket sending changed audioFiles data. Endpoint is on the wss://serverIP:443/api/v1.1/notifications." +
					" Then you need to subscribe to the topic " + TOPIC + "."))
	public void documentThis(JsonRpcNotificationAudioFiles notification) {}
	/**
	 * Gives the generic notification type a concrete, named subclass so the documented payload is
	 * a list of audio file items.
	 */
	@SuppressWarnings("unused")
	protected static class JsonRpcNotificationAudioFiles extends JsonRpcNotification<List<NotificationItem<AudioFiles>>> {}

	final AudioFilesService audioFilesService;

	AudioFilesProducer(NotificationSender notificationSender, SimpUserRegistry simpUserRegistry, AudioFilesService audioFilesService) {
		super(notificationSender, simpUserRegistry);
		this.audioFilesService = audioFilesService;
	}

	@Override
	public void processNotify(BaseEvent apiEvent) {

		// A null result means the event's properties could not be turned into a library item, and
		// the event is silently dropped.
		AamLibraryItem item = NotificationUtil.parseProperties(apiEvent, AamLibraryItem.class);
		if (item == null) {
			return;
		}

		AudioFiles audioFile = new AudioFiles();
		// The id comes from the event's primary key, because file2Json builds the audio file id
		// from item.getId().
		item.setId(apiEvent.getPrimaryKey());
		// A null library map makes file2Json look up the library in the database for this single
		// item.
		audioFilesService.file2Json(audioFile,null, item);
		WsActionType action = apiEvent.getAction();
		// Items whose result status is PATH_NOT_FOUND are reported as REMOVED whatever the
		// original action was, which matches the service leaving them out of its listings.
		if (AamResultStatusUtil.getResultStatus(item.getResult_type(), item.getResult_id()).equals(AamFsResultStatus.PATH_NOT_FOUND)) {
			action = WsActionType.REMOVED;
		}
		notify(audioFile, action);

	}

	@Override
	public List<String> getTables() {
		return TABLES;
	}
	@Override
	public SecEPermission[] getPermissions() {
		return PERMISSIONS;
	}

	@Override
	protected boolean isSimilarEvent(NotificationItem<AudioFiles> ev1, NotificationItem<AudioFiles> ev2) {
		// Two queued notifications count as similar when their audio file ids are equal.
		return (ev1.getData().getId()).equals(ev2.getData().getId());
	}

	@Override
	public String getTopic() {
		return TOPIC;
	}
}
