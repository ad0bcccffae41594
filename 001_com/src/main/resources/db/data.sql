-- Baseline rows of a fresh install, applied at every start after schema.sql: each row is written
-- only when its id (or, for the role permissions, its role and name) is not there yet, so rows
-- that users changed stay as they are. Holds no licence state, serial or key.
--
-- The library folders come from the setting "libdir", which the connection sets as "aam.libdir"
-- (spring.datasource.connection-init-sql).

-- the installation: global properties (its uuid also names the site and the leader device)
insert into aam_global_prop (id, uuid, firstweekday, dnsadv, wsaccess)
values (1, gen_random_uuid(), 1, 0, 0)
on conflict (id) do nothing;;

insert into net_web_proxy (id, maxclients, tcpport, tcpenable, tlsport, tlsminprotocol, tlsenable)
values (1, 100, 0, false, 443, 4, true)
on conflict (id) do nothing;;

insert into aam_display_profile (id, enable, detect, standbytime, date, hours24, secs, language, fontcolour,
                                 backcolour, brightadapt, brightmin, brightmax, brightlevel)
values (1, true, false, 30, true, true, true, 0, 16777215, 0, true, 1, 6, 6)
on conflict (id) do nothing;;

-- the site (PROFESSIONAL) and its property (SITE), enabled and not muted
insert into aam_site (id, name, uuid, type, enable3rdapi)
select 1, 'Site', gp.uuid, 2, false from aam_global_prop gp where gp.id = 1
on conflict (id) do nothing;;

insert into aam_prop (id, objecttype, objectid, enable, mute, displayprofileid)
values (1, 1, 1, 1, 0, 1)
on conflict (id) do nothing;;

insert into aam_session_queue (id, siteid, name, lifetime)
values (1, 1, 'Default', 180)
on conflict (id) do nothing;;

-- source categories MUSIC, ANNOUNCEMENT and PAGING, a million apart in priority
insert into aam_category (id, siteid, name, type, priority)
values (1, 1, 'Music', 1, 1000000),
       (2, 1, 'Announcement', 3, 2000000),
       (3, 1, 'Paging', 4, 3000000)
on conflict (id) do nothing;;

-- no volume limits: minvolume Integer.MIN_VALUE, maxvolume Integer.MAX_VALUE
insert into aam_prop_category (id, propid, categoryid, enable, mute, minvolume, maxvolume, volume, defvolume)
values (1, 1, 1, -1, -1, -2147483648, 2147483647, 0, 0),
       (2, 1, 2, -1, -1, -2147483648, 2147483647, 0, 0),
       (3, 1, 3, -1, -1, -2147483648, 2147483647, 0, 0)
on conflict (id) do nothing;;

-- the leader device, which stands for this server
insert into aam_dev (id, uuid, stringid, siteid, enable, leader)
select 1, gp.uuid, gp.uuid::text, 1, true, true from aam_global_prop gp where gp.id = 1
on conflict (id) do nothing;;

-- the root physical zone, its property and one category row per source category
insert into aam_zone (id, siteid, type, name, apipriority)
values (1, 1, 0, 'Root', 0)
on conflict (id) do nothing;;

insert into aam_prop (id, objecttype, objectid, enable, mute)
values (2, 2, 1, -1, -1)
on conflict (id) do nothing;;

insert into aam_prop_category (id, propid, categoryid, enable, mute, minvolume, maxvolume, volume, defvolume)
values (4, 2, 1, -1, -1, -2147483648, 2147483647, 0, 0),
       (5, 2, 2, -1, -1, -2147483648, 2147483647, 0, 0),
       (6, 2, 3, -1, -1, -2147483648, 2147483647, 0, 0)
on conflict (id) do nothing;;

-- the libraries of music (category 1) and announcements (category 3); their ids are their categories
insert into aam_library (id, siteid, name, category, rootpath, syncdel)
values (1, 1, 'music', 1, current_setting('aam.libdir', true) || '/music', false),
       (3, 1, 'announcement', 3, current_setting('aam.libdir', true) || '/announcement', false)
on conflict (id) do nothing;;

insert into aam_colour (id, rgb)
values (1, 15684432),
       (2, 10213445)
on conflict (id) do nothing;;

-- the node: instance, active instance and its loopback interface
insert into db_itf_instances (id, name)
values (1, 'local')
on conflict (id) do nothing;;

insert into db_itf_active_instances (id, lastactivity)
values (1, localtimestamp)
on conflict (id) do nothing;;

insert into net_interface (id, nodeid, name, valid)
values (1, 1, 'lo', true)
on conflict (id) do nothing;;

insert into net_interface_addr (id, nodeid, itfid, ipaddr, ipversion)
values (1, 1, 1, '127.0.0.1', 4)
on conflict (id) do nothing;;

-- network: address types STREAMING (implicit, bound to the global properties), PAGING and WEB;
-- the site's multicast address and UDP port containers, ports 49000-49999
insert into net_interface_addr_type (id, name, implicit, type)
values (1, 'Streaming interface', true, 983040),
       (2, 'Paging interface', false, 983041),
       (3, 'Web interface', false, 983042)
on conflict (id) do nothing;;

insert into net_interface_bind (id, objecttype, objectid, addrtypeid)
values (1, 983040, 1, 1)
on conflict (id) do nothing;;

insert into net_addr_container (id, ownertype, ownerid)
values (1, 983040, 1),
       (2, 983041, 1)
on conflict (id) do nothing;;

insert into net_addr_range (id, containerid, type, base, size)
values (1, 2, 1, '49000', 1000)
on conflict (id) do nothing;;

insert into net_addr_heap (id, rangeid, distance, range)
values (1, 1, 0, 255)
on conflict (id) do nothing;;

-- the PTP port, off, domain 0, IEEE 1588 event and general ports and multicast group
insert into net_ptp_port (id, enable, ieee1588, domain, eventport, generalport, mcastgroup)
values (1, false, false, 0, 319, 320, '224.0.1.129')
on conflict (id) do nothing;;

-- message channels for the speakers (SPEAKER): TCP 6999 plain and 6998 with TLS, and the
-- channel's user
insert into msgbt_chan (id, name, cfg_enable)
values (1, 'Speakers', true),
       (2, 'Speakers', true)
on conflict (id) do nothing;;

insert into msgbt_nspk_app (id, cfg_type)
values (1, 0),
       (2, 0)
on conflict (id) do nothing;;

insert into msgbt_ll_tcpsrv (id, cfg_port, cfg_tls_on)
values (1, 6999, false),
       (2, 6998, true)
on conflict (id) do nothing;;

insert into sec_users (id, login, name, owner_type, owner_id, verified)
values (1, 'Speaker', 'Speaker', 1048576, 1, false)
on conflict (id) do nothing;;

-- security: the digest realm, the roles and their permissions
insert into sec_digest_realms (id, realm, owner_type, owner_id)
values (1, 'NnLibRealm', 0, 0)
on conflict (id) do nothing;;

insert into sec_roles (id, name, web, isdefault)
values (1, 'Administrators', true, true),
       (2, 'Content managers', true, true),
       (3, 'Playback operators', true, true),
       (4, 'Operational API', false, true)
on conflict (id) do nothing;;

-- Administrators: every permission (SecEPermission); content managers: the tabs dashboard,
-- scheduling and destinations, opening hours, announcements, music and volumes; playback
-- operators: dashboard and volumes; the operational API: AAM_MUTE_API
insert into sec_role_permissions (roleid, type, name)
select p.roleid, p.type, p.name
  from (select 1 as roleid, v.type, v.name
          from (values
            (196608, 'TRACE_VIEW'), (196609, 'TRACE_STORE'), (196610, 'TRACE_MNG'), (196611, 'STATISTIC_VIEW'),
            (196612, 'FW_UPDATE'), (196613, 'REBOOT'), (983040, 'AAM_ADMIN'), (983041, 'AAM_SPEAKER'),
            (983042, 'AAM_WEB_API'), (983043, 'AAM_PUBLIC_API'), (983044, 'AAM_MUTE_API'),
            (983045, 'AAM_AGENDA_READ'), (983046, 'AAM_AGENDA_WRITE'), (983047, 'AAM_ACCESSORY_READ'),
            (983048, 'AAM_ACCESSORY_WRITE'), (983049, 'AAM_AUTO_UPDATE_READ'),
            (983050, 'AAM_AUTO_UPDATE_WRITE'), (983051, 'AAM_CONFIG_READ'), (983052, 'AAM_CONFIG_WRITE'),
            (983053, 'AAM_DASHBOARD_READ'), (983054, 'AAM_DEVICES_WRITE'), (983055, 'AAM_DEVICES_READ'),
            (983056, 'AAM_GLOBAL_SETTINGS_READ'), (983057, 'AAM_GLOBAL_SETTINGS_WRITE'),
            (983058, 'AAM_PORTS_WRITE'), (983059, 'AAM_LIBRARY_READ'), (983060, 'AAM_LIBRARY_WRITE'),
            (983061, 'AAM_LOGS_READ'), (983062, 'AAM_MEDIA_HW_READ'), (983063, 'AAM_MEDIA_HW_WRITE'),
            (983064, 'AAM_REPORT_READ'), (983065, 'AAM_RTP_DESTINATION_READ'),
            (983066, 'AAM_RTP_DESTINATION_WRITE'), (983067, 'AAM_SCHEDULER_WRITE'),
            (983068, 'AAM_SCHEDULER_READ'), (983069, 'AAM_SINK_STATS_WRITE'), (983070, 'AAM_SINK_STATS_READ'),
            (983071, 'AAM_SIP_MIC_READ'), (983072, 'AAM_SIP_MIC_WRITE'), (983073, 'AAM_SIP_SERVER_WRITE'),
            (983074, 'AAM_SIP_SERVER_READ'), (983075, 'AAM_SITE_READ'), (983076, 'AAM_SITE_WRITE'),
            (983077, 'AAM_SOURCE_WRITE'), (983078, 'AAM_SOURCE_READ'), (983079, 'AAM_USER_MANAGEMENT_READ'),
            (983080, 'AAM_USER_MANAGEMENT_WRITE'), (983081, 'AAM_VOLUME_CONTROLLER_READ'),
            (983082, 'AAM_VOLUME_CONTROLLER_WRITE'), (983083, 'AAM_ZONE_READ'), (983084, 'AAM_ZONE_WRITE'),
            (983085, 'AAM_OPENING_HOURS_READ'), (983086, 'AAM_OPENING_HOURS_WRITE'),
            (983087, 'AAM_DASHBOARD_TAB'), (983088, 'AAM_SCHEDULING_AND_DESTINATIONS_TAB'),
            (983089, 'AAM_OPENING_HOURS_TAB'), (983090, 'AAM_PAGING_SOURCES_TAB'),
            (983091, 'AAM_ANNOUNCEMENTS_TAB'), (983092, 'AAM_MUSIC_TAB'), (983093, 'AAM_VOLUMES_TAB'),
            (983094, 'AAM_PHYSICAL_ZONES_TAB'), (983095, 'AAM_VOLUME_CALIBRATION_TAB'),
            (983096, 'AAM_VOLUME_CONTROLLERS_TAB'), (983097, 'AAM_ACCESSORIES_TAB'),
            (983098, 'AAM_SIP_SETTINGS_TAB'), (983099, 'AAM_USER_MANAGEMENT_TAB'),
            (983100, 'AAM_SYSTEM_SETTINGS_TAB'), (983101, 'AAM_TEMPLATE_WRITE'), (983102, 'AAM_TEMPLATE_READ'),
            (983103, 'AAM_EVENT_LOG_TAB'), (983104, 'AAM_PAGING_TAB'), (983105, 'AAM_PAGING_READ'),
            (983106, 'AAM_PAGING_WRITE'), (983107, 'AAM_VISUAL_PROFILE_TAB'),
            (983108, 'AAM_VISUAL_PROFILE_READ'), (983109, 'AAM_VISUAL_PROFILE_WRITE'),
            (983110, 'AAM_DEVICES_TAB')
               ) as v (type, name)
        union all
        select r.roleid, v.type, v.name
          from (values
            (983087, 'AAM_DASHBOARD_TAB'), (983045, 'AAM_AGENDA_READ'), (983046, 'AAM_AGENDA_WRITE'),
            (983053, 'AAM_DASHBOARD_READ'), (983093, 'AAM_VOLUMES_TAB'), (983075, 'AAM_SITE_READ'),
            (983076, 'AAM_SITE_WRITE'), (983081, 'AAM_VOLUME_CONTROLLER_READ'), (983082, 'AAM_VOLUME_CONTROLLER_WRITE')
               ) as v (type, name)
          cross join (values (2), (3)) as r (roleid)
        union all
        select 2, v.type, v.name
          from (values
            (983088, 'AAM_SCHEDULING_AND_DESTINATIONS_TAB'), (983083, 'AAM_ZONE_READ'), (983084, 'AAM_ZONE_WRITE'),
            (983059, 'AAM_LIBRARY_READ'), (983078, 'AAM_SOURCE_READ'), (983065, 'AAM_RTP_DESTINATION_READ'),
            (983066, 'AAM_RTP_DESTINATION_WRITE'), (983068, 'AAM_SCHEDULER_READ'), (983067, 'AAM_SCHEDULER_WRITE'),
            (983055, 'AAM_DEVICES_READ'), (983108, 'AAM_VISUAL_PROFILE_READ'), (983056, 'AAM_GLOBAL_SETTINGS_READ'),
            (983089, 'AAM_OPENING_HOURS_TAB'), (983085, 'AAM_OPENING_HOURS_READ'), (983086, 'AAM_OPENING_HOURS_WRITE'),
            (983091, 'AAM_ANNOUNCEMENTS_TAB'), (983060, 'AAM_LIBRARY_WRITE'), (983092, 'AAM_MUSIC_TAB'),
            (983077, 'AAM_SOURCE_WRITE'), (983062, 'AAM_MEDIA_HW_READ'), (983063, 'AAM_MEDIA_HW_WRITE'),
            (983058, 'AAM_PORTS_WRITE')
               ) as v (type, name)
        union all
        select 4, 983044, 'AAM_MUTE_API') as p
 where not exists (select 1 from sec_role_permissions srp where srp.roleid = p.roleid and srp.name = p.name);;

-- the administrator: the IAM user "admin" (the IAM stand-in's users.properties holds the same SID)
-- with the Administrators role, and the Administrators group (local SID S-1-5-32-544) with it too
insert into sec_users (id, login, name, owner_type, owner_id, verified)
values (2, 'admin', 'admin', 0, 0, false)
on conflict (id) do nothing;;

insert into aam_user (id, secuserid, username, fullname, sid, isdomain)
values (1, 2, 'admin', 'admin', 'S-1-5-21-1000000000-2000000000-3000000000-500', false)
on conflict (id) do nothing;;

insert into sec_groups (id, name, defaultroleid)
values (1, 'Administrators', 1)
on conflict (id) do nothing;;

insert into aam_group (id, secgroupid, name, sid, isdomain, isdefault)
values (1, 1, 'Administrators', 'S-1-5-32-544', false, true)
on conflict (id) do nothing;;

-- role maps: srctype 1 = user, 0 = group
insert into sec_role_maps (id, roleid, srcid, srctype, objtype, created)
values (1, 1, 2, 1, 0, localtimestamp),
       (2, 1, 1, 0, 0, localtimestamp)
on conflict (id) do nothing;;

-- Identities continue after the highest id of their table, so the explicit ids above (and any
-- that callers insert) are never generated again.
do $$
declare
    v_table text;
    v_column text;
    v_seq text;
    v_max bigint;
    v_last bigint;
begin
    for v_table, v_column in
        select c.table_name, c.column_name
          from information_schema.columns c
         where c.table_schema = current_schema() and c.is_identity = 'YES'
    loop
        v_seq := pg_get_serial_sequence(quote_ident(v_table), v_column);
        execute format('select max(%I) from %I', v_column, v_table) into v_max;
        execute format('select last_value from %s', v_seq) into v_last;
        if v_max is not null and v_max >= v_last then
            perform setval(v_seq, v_max);
        end if;
    end loop;
end $$;;
