/*
 * Creates, updates, patches, reads, lists and deletes visual profiles, each a text profile that
 * owns a light profile and a text source. Creation saves the light profile and the text source
 * first, then the text profile that refers to both, and returns a fresh read of it. A full update
 * overwrites every field, while a patch copies only the fields the JSON marks dirty. Both keep the
 * text profile's light flag in step with the light pattern whenever light settings are given.
 * Reads turn entities into JSON, flagging whether a profile is the site's paging or announcement
 * default, and the list puts defaults first. Deletion of a default profile needs a different
 * replacement.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.visualprofile.LightProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileCreateJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileDeleteJson;
import com.dortedex.aam.admin.api.json.visualprofile.VisualProfileJson;
import com.dortedex.aam.admin.db.model.sub.AamLightProfile;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.error.VisualProfilesCodes;
import com.dortedex.aam.admin.orm.dao.AamLightProfileDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTextProfileDao;
import com.dortedex.aam.admin.orm.dao.AamTextSourceDao;
import com.dortedex.aam.admin.util.SchedulerServiceUtils;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayTextLayout;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightColour;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightPattern;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamLightType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTextSourceType;

import jakarta.validation.Valid;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class VisualProfileServiceImpl implements VisualProfileService
{
	private final AamTextProfileDao aamTextProfileDao;

	private final AamLightProfileDao aamLightProfileDao;

	private final AamTextSourceDao aamTextSourceDao;

	/**
	 * Used to find the private leader site, whose id becomes the site of new profiles and whose
	 * prop record holds the default profile settings.
	 */
	private final AamSiteDao aamSiteDao;

	private final AamPropDao aamPropDao;


	/**
	 * Runs in one transaction, so the light profile, the text source and the text profile are
	 * saved together. The order matters: the two owned records are created before the text
	 * profile, whose id fields are copied from them. The result comes from getVisualProfile, which
	 * reloads by id and throws NOT_FOUND if nothing is there.
	 */
	@Override
	@Transactional
	public VisualProfileJson createVisualProfile(@Valid VisualProfileCreateJson visualProfileJson) {
		// The new profile is always placed on the private leader site, whatever the request holds.
		Long siteId = (long) aamSiteDao.getPrivateLeaderSite().getId().intValue();
		AamLightProfile aamLightProfile = createDefaultLightProfile(visualProfileJson);
		AamTextSource aamTextSource = createDefaultTextSource();

		AamTextProfile aamTextProfile = new AamTextProfile();
		aamTextProfile.setLightprofileid(aamLightProfile.getId());
		aamTextProfile.setSiteid(siteId);
		aamTextProfile.setAamLightProfile(aamLightProfile);
		aamTextProfile.setName(visualProfileJson.getName());
		aamTextProfile.setDescription(visualProfileJson.getDescription());
		aamTextProfile.setSourceid(aamTextSource.getId());
		aamTextProfile.setAamTextSource(aamTextSource);
		// Layout, colours, speeds and flags come from fillDefaultValues; the request supplies only
		// name and description.
		fillDefaultValues(aamTextProfile);

		aamTextProfileDao.save(aamTextProfile);
		return getVisualProfile(aamTextProfile.getId());
	}

	/**
	 * Replaces every editable field, so a field left out of the JSON becomes null or false. The
	 * response is built from the entity in memory, not reloaded.
	 */
	@Override
	@Transactional
	public VisualProfileJson updateVisualProfile(long visualProfileId, VisualProfileJson visualProfileJson)
	{
		AamTextProfile aamTextProfile = aamTextProfileDao.getById(visualProfileId);
		visualJsonToProfile(visualProfileJson, aamTextProfile);
		aamTextProfileDao.save(aamTextProfile);
		return getTextProfileJson(aamTextProfile, getDefaultCategories(), aamTextProfileDao);
	}

	@Override
	@Transactional
	public VisualProfileJson patchVisualProfile(long visualProfileId, VisualProfileJson visualProfileJson)
	{
		AamTextProfile aamTextProfile = aamTextProfileDao.getById(visualProfileId);
		visualJsonToProfilePartial(visualProfileJson, aamTextProfile);
		aamTextProfileDao.save(aamTextProfile);

		return getTextProfileJson(aamTextProfile, getDefaultCategories(), aamTextProfileDao);
	}

	/**
	 * Rejects with BAD_REQUEST when the profile is a default and the replacement is missing or
	 * equals the profile itself. A non-default profile may be deleted without a replacement, in
	 * which case null is passed to replaceProfile. References are redirected by replaceProfile
	 * before the row is deleted. For example, deleting default 7 with replacement 7 fails, but
	 * with replacement 9 it goes ahead.
	 */
	@Override
	@Transactional
	public void deleteVisualProfile(long visualProfileId, VisualProfileDeleteJson visualProfileDeleteJson)
	{
		if (isVisualProfileDefault(visualProfileId)
				&& (visualProfileDeleteJson == null || visualProfileDeleteJson.getReplacementId() == null
						|| visualProfileDeleteJson.getReplacementId().equals(visualProfileId))) {
			throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VisualProfilesCodes.AXIS_AAM_VISUAL_PROFILE_DEFAULT, HttpStatus.BAD_REQUEST.value(), new Object[0]));
		}
		aamTextProfileDao.replaceProfile(visualProfileId, visualProfileDeleteJson != null ? visualProfileDeleteJson.getReplacementId() : null);
		aamTextProfileDao.delete(visualProfileId);
	}

	/**
	 * Unlike update and patch, an unknown id is turned into a NOT_FOUND error carrying the id as
	 * its message argument.
	 */
	@Override
	public VisualProfileJson getVisualProfile(long visualProfileId)
	{
		Optional<AamTextProfile> aamTextProfileOpt = aamTextProfileDao.findById(visualProfileId);
		if (aamTextProfileOpt.isEmpty()) {
			throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VisualProfilesCodes.AXIS_AAM_VISUAL_PROFILE_NOT_FOUND, HttpStatus.NOT_FOUND.value(), new Object[]{visualProfileId}));
		}

		return getTextProfileJson(aamTextProfileOpt.get(), getDefaultCategories(), aamTextProfileDao);
	}

	/**
	 * The default categories are loaded once and shared by every conversion instead of being
	 * queried per profile; isUsed is still queried once per profile.
	 */
	@Override
	public List<VisualProfileJson> getVisualProfiles()
	{
		List<AamTextProfile> aamTextProfiles = aamTextProfileDao.getAllOnSite();
		List<AamPropCategory> defaultCategories = getDefaultCategories();
		return aamTextProfiles.stream()
				.map(aamTextProfile -> getTextProfileJson(aamTextProfile, defaultCategories, aamTextProfileDao))
				.sorted(new VisualProfileComparator()).toList();
	}

	/**
	 * Name and description are written to both the text profile and its light profile so the two
	 * stay named alike. Null Boolean flags are stored as false. The light flag is first taken from
	 * lightEnabled, then overridden by the pattern when a light profile is sent: lightEnabled true
	 * with pattern OFF ends up false.
	 */
	private void visualJsonToProfile(VisualProfileJson visualProfileJson, AamTextProfile aamTextProfile)
	{
		aamTextProfile.setName(visualProfileJson.getName());
		aamTextProfile.getAamLightProfile().setName(visualProfileJson.getName());
		aamTextProfile.setDescription(visualProfileJson.getDescription());
		aamTextProfile.getAamLightProfile().setDescription(visualProfileJson.getDescription());
		aamTextProfile.getAamTextSource().setSentence(getTextValue(visualProfileJson));
		aamTextProfile.setTextLayoutEnum(visualProfileJson.getTextLayout());
		aamTextProfile.setScrollspeed(visualProfileJson.getScrollSpeed());
		aamTextProfile.setFontcolour(SchedulerServiceUtils.getHexToRgb(visualProfileJson.getFontColourHex()));
		aamTextProfile.setBackcolour(SchedulerServiceUtils.getHexToRgb(visualProfileJson.getBackgroundColourHex()));
		aamTextProfile.setAudiosync(visualProfileJson.getAudioSync() != null && visualProfileJson.getAudioSync());
		aamTextProfile.setRepetition(visualProfileJson.getRepetition());
		aamTextProfile.setDuration(visualProfileJson.getDuration());
		aamTextProfile.setTimelimit(visualProfileJson.getTimeLimit() != null && visualProfileJson.getTimeLimit());
		aamTextProfile.setLight(visualProfileJson.getLightEnabled() != null && visualProfileJson.getLightEnabled());

		if (visualProfileJson.getLightProfile() != null) {
			lightJsonToProfile(visualProfileJson.getLightProfile(), aamTextProfile.getAamLightProfile());
			aamTextProfile.setLight(!aamTextProfile.getAamLightProfile().getPatternEnum().equals(NetspkEAamLightPattern.OFF));
		}
	}

	/**
	 * Overwrites every light field except the type, which keeps the value set at creation. The
	 * colour set is packed into a bitmask before storing.
	 */
	private static void lightJsonToProfile(LightProfileJson lightProfile, AamLightProfile aamLightProfile)
	{
		aamLightProfile.setPatternEnum(lightProfile.getPattern());
		aamLightProfile.setColours(lightColoursSetToBinary(lightProfile.getColours()));
		aamLightProfile.setIntensity(lightProfile.getIntensity());
		aamLightProfile.setStrobespeed(lightProfile.getSpeed());
		aamLightProfile.setAudiosync(lightProfile.getAudioSync() != null && lightProfile.getAudioSync());
		aamLightProfile.setDuration(lightProfile.getDuration());
	}

	/**
	 * Only fields named as dirty are copied, so absent fields keep their stored values. Unlike the
	 * full update, name and description are not mirrored onto the light profile, and lightEnabled
	 * is never read. The light flag is recomputed only when a non-null light profile is marked
	 * dirty; a dirty null light profile changes nothing.
	 */
	private void visualJsonToProfilePartial(VisualProfileJson visualProfileJson, AamTextProfile aamTextProfile)
	{
		if (visualProfileJson.isDirtyField("name")) {
			aamTextProfile.setName(visualProfileJson.getName());
		}
		if (visualProfileJson.isDirtyField("description")) {
			aamTextProfile.setDescription(visualProfileJson.getDescription());
		}
		if (visualProfileJson.isDirtyField("text")) {
			aamTextProfile.getAamTextSource().setSentence(getTextValue(visualProfileJson));
		}
		if (visualProfileJson.isDirtyField("textLayout")) {
			aamTextProfile.setTextLayoutEnum(visualProfileJson.getTextLayout());
		}
		if (visualProfileJson.isDirtyField("scrollSpeed")) {
			aamTextProfile.setScrollspeed(visualProfileJson.getScrollSpeed());
		}
		if (visualProfileJson.isDirtyField("fontColourHex")) {
			aamTextProfile.setFontcolour(SchedulerServiceUtils.getHexToRgb(visualProfileJson.getFontColourHex()));
		}
		if (visualProfileJson.isDirtyField("backgroundColourHex")) {
			aamTextProfile.setBackcolour(SchedulerServiceUtils.getHexToRgb(visualProfileJson.getBackgroundColourHex()));
		}
		if (visualProfileJson.isDirtyField("audioSync")) {
			aamTextProfile.setAudiosync(visualProfileJson.getAudioSync() != null && visualProfileJson.getAudioSync());
		}
		if (visualProfileJson.isDirtyField("repetition")) {
			aamTextProfile.setRepetition(visualProfileJson.getRepetition());
		}
		if (visualProfileJson.isDirtyField("timeLimit")) {
			aamTextProfile.setTimelimit(visualProfileJson.getTimeLimit() != null && visualProfileJson.getTimeLimit());
		}
		if (visualProfileJson.isDirtyField("duration")) {
			aamTextProfile.setDuration(visualProfileJson.getDuration());
		}
		if (visualProfileJson.isDirtyField("lightProfile") && visualProfileJson.getLightProfile() != null) {
			lightJsonToProfilePartial(visualProfileJson.getLightProfile(), aamTextProfile.getAamLightProfile());
			aamTextProfile.setLight(!aamTextProfile.getAamLightProfile().getPatternEnum().equals(NetspkEAamLightPattern.OFF));
		}
	}

	/**
	 * Blank text, whether null, empty or only whitespace such as "   ", is stored as null, so the
	 * sentence is cleared rather than kept blank.
	 */
	private static String getTextValue(VisualProfileJson visualProfileJson)
	{
		return StringUtils.isBlank(visualProfileJson.getText()) ? null : visualProfileJson.getText();
	}

	/**
	 * Same per-field rule as the text profile patch: if only "intensity" is dirty, only the
	 * intensity changes and the pattern, colours and the rest stay as stored.
	 */
	private void lightJsonToProfilePartial(LightProfileJson lightProfile, AamLightProfile aamLightProfile)
	{
		if (lightProfile.isDirtyField("pattern")) {
			aamLightProfile.setPatternEnum(lightProfile.getPattern());
		}
		if (lightProfile.isDirtyField("colours")) {
			aamLightProfile.setColours(lightColoursSetToBinary(lightProfile.getColours()));
		}
		if (lightProfile.isDirtyField("intensity")) {
			aamLightProfile.setIntensity(lightProfile.getIntensity());
		}
		if (lightProfile.isDirtyField("speed")) {
			aamLightProfile.setStrobespeed(lightProfile.getSpeed());
		}
		if (lightProfile.isDirtyField("audioSync")) {
			aamLightProfile.setAudiosync(lightProfile.getAudioSync() != null && lightProfile.getAudioSync());
		}
		if (lightProfile.isDirtyField("duration")) {
			aamLightProfile.setDuration(lightProfile.getDuration());
		}
	}

	/**
	 * Static so it can run inside the stream in getVisualProfiles; the DAO is passed in for the
	 * isUsed lookup. Text is left null when there is no text source, and stored integer colours
	 * are turned back into hex strings. A profile is the paging default when any PAGING category
	 * points at its id, and the same for ANNOUNCEMENT; Objects.equals lets null ids compare
	 * without error. The light profile is dereferenced, so each profile passed here must have one.
	 */
	private static VisualProfileJson getTextProfileJson(AamTextProfile aamTextProfile, List<AamPropCategory> aamPropCategories, AamTextProfileDao aamTextProfileDao)
	{
		VisualProfileJson visualProfileJson = new VisualProfileJson();
		visualProfileJson.setId(aamTextProfile.getId());
		visualProfileJson.setName(aamTextProfile.getName());
		visualProfileJson.setDescription(aamTextProfile.getDescription());
		if (aamTextProfile.getAamTextSource() != null) {
			visualProfileJson.setText(aamTextProfile.getAamTextSource().getSentence());
		}
		visualProfileJson.setTextLayout(aamTextProfile.getTextLayoutEnum());
		visualProfileJson.setScrollSpeed(aamTextProfile.getScrollspeed());
		visualProfileJson.setFontColourHex(SchedulerServiceUtils.rgbToHexString(aamTextProfile.getFontcolour()));
		visualProfileJson.setBackgroundColourHex(SchedulerServiceUtils.rgbToHexString(aamTextProfile.getBackcolour()));
		visualProfileJson.setAudioSync(aamTextProfile.isAudiosync());
		visualProfileJson.setRepetition(aamTextProfile.getRepetition());
		visualProfileJson.setDuration(aamTextProfile.getDuration());
		visualProfileJson.setTimeLimit(aamTextProfile.isTimelimit());
		visualProfileJson.setLightEnabled(aamTextProfile.isLight());
		visualProfileJson.setPagingDefault(aamPropCategories.stream()
				.filter(aamPropCategory -> aamPropCategory.getAamCategory().getTypeEnum().equals(NetspkEAamSourceCategory.PAGING))
				.anyMatch(aamPropCategory -> Objects.equals(aamPropCategory.getTextprofileid(), aamTextProfile.getId())));
		visualProfileJson.setAnnouncementDefault(aamPropCategories.stream()
				.filter(aamPropCategory -> aamPropCategory.getAamCategory().getTypeEnum().equals(NetspkEAamSourceCategory.ANNOUNCEMENT))
				.anyMatch(aamPropCategory -> Objects.equals(aamPropCategory.getTextprofileid(), aamTextProfile.getId())));
		visualProfileJson.setUsed(aamTextProfileDao.isUsed(aamTextProfile.getId()));
		visualProfileJson.setLightProfile(getLightProfileJson(aamTextProfile.getAamLightProfile()));
		return visualProfileJson;
	}

	/**
	 * Copies every light field including the type, and unpacks the colour bitmask into a set.
	 */
	private static LightProfileJson getLightProfileJson(AamLightProfile aamLightProfile)
	{
		LightProfileJson lightProfileJson = new LightProfileJson();
		lightProfileJson.setId(aamLightProfile.getId());
		lightProfileJson.setName(aamLightProfile.getName());
		lightProfileJson.setDescription(aamLightProfile.getDescription());
		lightProfileJson.setType(aamLightProfile.getTypeEnum());
		lightProfileJson.setPattern(aamLightProfile.getPatternEnum());
		lightProfileJson.setColours(lightColoursToSet(aamLightProfile.getColours()));
		lightProfileJson.setIntensity(aamLightProfile.getIntensity());
		lightProfileJson.setSpeed(aamLightProfile.getStrobespeed());
		lightProfileJson.setAudioSync(aamLightProfile.isAudiosync());
		lightProfileJson.setDuration(aamLightProfile.getDuration());
		return lightProfileJson;
	}

	/**
	 * New profiles start with lights off: signalling type, pattern OFF, white only, intensity 3,
	 * strobe speed 3, audio sync on, duration 15. It is saved at once so its id can be copied into
	 * the text profile.
	 */
	private AamLightProfile createDefaultLightProfile(VisualProfileCreateJson visualProfileJson) {
		AamLightProfile aamLightProfile = new AamLightProfile();
		aamLightProfile.setName(visualProfileJson.getName());
		aamLightProfile.setDescription(visualProfileJson.getDescription());
		aamLightProfile.setTypeEnum(NetspkEAamLightType.SIGNALING);
		aamLightProfile.setPatternEnum(NetspkEAamLightPattern.OFF);
		aamLightProfile.setColours(lightColoursSetToBinary(Set.of(NetspkEAamLightColour.WHITE)));
		aamLightProfile.setIntensity(3);
		aamLightProfile.setStrobespeed(3);
		aamLightProfile.setAudiosync(true);
		aamLightProfile.setDuration(15);
		aamLightProfileDao.save(aamLightProfile);
		return aamLightProfile;
	}

	/**
	 * Starts as a SENTENCE source with no sentence; text is filled in later by an update or patch.
	 */
	private AamTextSource createDefaultTextSource() {
		AamTextSource aamTextSource = new AamTextSource();
		aamTextSource.setTypeEnum(NetspkEAamTextSourceType.SENTENCE);
		aamTextSourceDao.save(aamTextSource);
		return aamTextSource;
	}

	/**
	 * Color.decode parses the hex string and getRGB packs it into an int with alpha 0xFF in the
	 * top byte, which is the form getHexToRgb results are stored in. Light is set true here
	 * although the new light profile's pattern is OFF.
	 */
	private static void fillDefaultValues(AamTextProfile aamTextProfile)
	{
		aamTextProfile.setTextLayoutEnum(NetspkEAamDisplayTextLayout.LARGE);
		aamTextProfile.setScrollspeed(5);
		aamTextProfile.setFontcolour(Color.decode("#FFCC33").getRGB());
		aamTextProfile.setBackcolour(Color.decode("#111111").getRGB());
		aamTextProfile.setAudiosync(true);
		aamTextProfile.setRepetition(3);
		aamTextProfile.setDuration(15);
		aamTextProfile.setTimelimit(false);
		aamTextProfile.setLight(true);
	}

	/**
	 * Each colour's code is a bit position in the stored mask. For a mask of 5 (binary 101), the
	 * colours with codes 0 and 2 are returned. Bits that match no colour are ignored.
	 */
	private static Set<NetspkEAamLightColour> lightColoursToSet(Long colours)
	{
		Set<NetspkEAamLightColour> result = new HashSet<>();
		for (NetspkEAamLightColour item : NetspkEAamLightColour.values()) {
			if ((colours & (1L << item.getCode())) != 0) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Inverse of lightColoursToSet: colours with codes 0 and 2 give 1 | 4 = 5. An empty set gives
	 * 0.
	 */
	private static Long lightColoursSetToBinary(Set<NetspkEAamLightColour> colours)
	{
		long result = 0L;
		for (NetspkEAamLightColour colour : colours) {
			result |= (1L << colour.getCode());
		}
		return result;
	}

	/**
	 * Reads the prop record attached to the private leader site as a SITE object. Without one, an
	 * empty list is returned and no profile is flagged as a paging or announcement default.
	 */
	private List<AamPropCategory> getDefaultCategories()
	{
		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
		Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(), NetspkEAamPropType.SITE.getCode());
		if (aamPropOpt.isPresent()) {
			return aamPropOpt.get().getAamPropCategories();
		}
		return new ArrayList<>();
	}

	/**
	 * A profile counts as default when it is the site prop's own text profile or the text profile
	 * of any of its categories. When the site has no prop record at all, every profile counts as
	 * default, so any delete then needs a different replacement.
	 */
	private boolean isVisualProfileDefault(Long visualProfileId)
	{
		AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
		Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(), NetspkEAamPropType.SITE.getCode());
		if (aamPropOpt.isPresent()) {
			AamProp aamProp = aamPropOpt.get();
			return visualProfileId.equals(aamProp.getTextprofileid()) ||
					aamProp.getAamPropCategories().stream().anyMatch(aamPropCategory -> visualProfileId.equals(aamPropCategory.getTextprofileid()));
		}
		return true;
	}

	/**
	 * Orders default profiles (announcement or paging) before all others, and by name ignoring
	 * case within each group. For example, non-default "Alpha" comes after default "beta", while
	 * non-defaults "alpha" and "Beta" sort alpha first.
	 */
	private static class VisualProfileComparator implements Comparator<VisualProfileJson>
	{
		@Override
		public int compare(VisualProfileJson left, VisualProfileJson right)
		{
			if (left.isAnnouncementDefault() || left.isPagingDefault()) {
				if (right.isAnnouncementDefault() || right.isPagingDefault()) {
					// both are defaults, compare on name
					return left.getName().compareToIgnoreCase(right.getName());
				}
				return -1;
			} else {
				if (right.isAnnouncementDefault() || right.isPagingDefault()) {
					return 1;
				} else {
					// compare on name
					return left.getName().compareToIgnoreCase(right.getName());
				}
			}
		}
	}
}
