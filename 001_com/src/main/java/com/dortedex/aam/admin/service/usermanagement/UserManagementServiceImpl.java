/*
 * Looks up Windows accounts either in Active Directory through LDAP or on the local machine
 * through PowerShell, returning user and group JSON. Domain searches build an LDAP filter and run
 * it on a read-only context under the default base DN, capped at 1000 entries. They return an
 * empty list when no domain controller or LdapTemplate is present. Local lookups build a
 * Get-LocalUser or Get-LocalGroup script with names passed as character codes, run it through
 * PowershellUtil and parse the JSON output object by object. The set-based lookups split names
 * into local and domain parts, and failures surface as AxisErrorException.
 */
package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.api.json.GroupShortJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.api.json.UserShortJson;
import com.dortedex.aam.admin.error.UserManagementExceptionCodes;
import com.dortedex.aam.admin.util.PowershellUtil;
import com.dortedex.aam.admin.util.ad.AdUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Netapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.security.json.RoleJson;
import cz.nn.common.spring.web.security.model.sub.SecRoles;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UserManagementServiceImpl implements UserManagementService {

    private final LdapTemplate ldapTemplate;

    public UserManagementServiceImpl(ObjectProvider<LdapTemplate> ldapTemplateProvider) {
        // With no LdapTemplate bean the field stays null, and both domain listing methods then
        // return an empty list instead of searching.
        this.ldapTemplate = ldapTemplateProvider.getIfAvailable(() -> null);
    }

    @Override
    public List<UserJson> getUsers(boolean domain, String query) {
        if (domain) {
            String filter = "";
            // The query is escaped with LdapEncoder.filterEncode, so characters such as * or (
            // match literally. For example, "ann" becomes (sAMAccountName=*ann*). A null query
            // leaves the filter empty, which adds no restriction.
            if (query != null) {
                filter = String.format("(sAMAccountName=*%s*)", LdapEncoder.filterEncode(query));
            }
            return listDomainUsers(filter);
        }
        else {
            // The local branch lists every local user; the query only narrows domain searches.
            return getLocalUsers(null);
        }
    }

    @Override
    public List<GroupJson> getGroups(boolean domain, String query) {
        if (domain) {
            String filter = "";
            if (query != null) {
                filter = String.format("(sAMAccountName=*%s*)", LdapEncoder.filterEncode(query));
            }
            return listDomainGroups(filter);
        }
        else {
            return getLocalGroups(null);
        }
    }

    @Override
    public List<UserJson> getUsers(Set<UserShortJson> jsonSet) {
        List<UserJson> result = new ArrayList<>();
        // A null jsonSet leaves both name sets null, and both sources are then listed without a
        // name filter. An empty jsonSet gives two empty sets and an empty result without any
        // query.
        Set<String> domainNames = jsonSet != null ? jsonSet.stream()
                .filter(UserShortJson::isDomain)
                .map(UserShortJson::getUsername)
                .collect(Collectors.toSet()) : null;
        Set<String> localNames = jsonSet != null ? jsonSet.stream()
                .filter(item -> !item.isDomain())
                .map(UserShortJson::getUsername)
                .collect(Collectors.toSet()) : null;
        // A side is queried only when its set is null or non-empty. A request with only local
        // names therefore skips LDAP.
        if (localNames == null || !localNames.isEmpty()) {
            result.addAll(getLocalUsers(localNames));
        }
        if (domainNames == null || !domainNames.isEmpty()) {
            result.addAll(listDomainUsers(prepareLdapNameFilter(domainNames)));
        }
        return result;
    }

    private SearchControls getSimpleSearchControls()
    {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(new String[] { "sAMAccountName", "displayName", "description", "objectSid" });
        // The count limit matches the 1000-entry break in the listing loops, so the loops stop at
        // the same size the server is asked for.
        sc.setCountLimit(1000);
        return sc;
    }

    /**
     * Returns the first value's string form, or null when the attribute is absent or has a null
     * value.
     */
    private String getAttr(Attributes attrs, String attrName) throws NamingException {
        if (attrs.get(attrName) != null) {
            Object val = attrs.get(attrName).get();
            if (val != null) {
                return val.toString();
            }
        }
        return null;
    }

    private List<UserJson> listDomainUsers(String query) {
        // Without a domain controller or LdapTemplate there is nothing to search, so the result is
        // empty rather than an error.
        if (getDomainName() == null || ldapTemplate == null) {
            return List.of();
        }
        List<UserJson> users = new ArrayList<>();
        DirContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            ctx = ldapTemplate.getContextSource().getReadOnlyContext();
            results = ctx
                    .search(AdUtils.getDefaultBaseDN(),
                            String.format("(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(|(isCriticalSystemObject=FALSE)(!(isCriticalSystemObject=*)))%s)", query),
                            getSimpleSearchControls());

            while (results.hasMore()) {
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();

                users.add(prepareLdapUserJson(attrs));

                if (users.size() == 1000) {
                    break;
                }
            }
        } catch (PartialResultException ex) {
            return users;
        } catch (NamingException e) {
            log.error("Failed to get data from AD", e);
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        } finally {
            // The enumeration is closed before its context, and both calls tolerate null when the
            // search never started.
            closeEnumeration(results);
            LdapUtils.closeContext(ctx);
        }
        return users;
    }

    /**
     * A failure while closing is logged at debug and swallowed, so it cannot replace the search
     * result or the exception already in flight.
     */
    private static void closeEnumeration(NamingEnumeration<?> results) {
        if (results != null) {
            try {
                results.close();
            } catch (NamingException ex) {
                log.debug("Failed to close LDAP enumeration", ex);
            }
        }
    }

    private UserJson prepareLdapUserJson(Attributes attrs) throws NamingException {
        UserJson userJson = new UserJson();

        userJson.setUsername(getAttr(attrs, "sAMAccountName"));
        log.info(userJson.getUsername());
        // objectSid is returned as binary and converted to its string form, for example S-1-5-...;
        // unlike the getAttr fields, each entry is expected to carry it.
        userJson.setSid(LdapUtils.convertBinarySidToString((byte[]) attrs.get("objectSid").get()));
        log.info(userJson.getSid());
        userJson.setFullName(getAttr(attrs, "displayName"));
        userJson.setDomain(true);
        return userJson;
    }

    private GroupJson prepareLdapGroupJson(Attributes attrs) throws NamingException {
        GroupJson groupJson = new GroupJson();

        groupJson.setName(getAttr(attrs, "sAMAccountName"));
        groupJson.setSid(LdapUtils.convertBinarySidToString((byte[]) attrs.get("objectSid").get()));
        groupJson.setDomain(true);
        return groupJson;
    }

    private List<UserJson> getLocalUsers(Set<String> names) {
        // Each account becomes an object whose property names match UserJson fields, and the SID
        // comes from translating the account name. An empty name filter makes Get-LocalUser list
        // every local user.
        String script = String.format("Get-LocalUser %s | ForEach-Object {", prepareLocalNameFilter(names))
                + "    [PSCustomObject]@{"
                + "        username        = $_.Name;"
                + "        fullName    = $_.FullName;"
                + "        comment = $_.Description;"
                + "        domain = 'false';"
                + "        sid         = (New-Object System.Security.Principal.NTAccount($_.Name)).Translate([System.Security.Principal.SecurityIdentifier]).Value;"
                + "    };"
                + "} | ConvertTo-Json -Depth 2";
        try {
            // The reader function turns the script's JSON output into UserJson objects; an
            // IOException from running the script becomes a 422 error.
            return PowershellUtil.runPowershellScript(getReaderFunction(UserJson.class), script);
        } catch (IOException ex) {
            log.error("Failed to get data from OS", ex);
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
    }

    @Override
    public List<GroupJson> getGroups(Set<GroupShortJson> jsonSet) {
        List<GroupJson> result = new ArrayList<>();
        // Splits the request by the domain flag the same way as getUsers, with the same null and
        // empty rules.
        Set<String> localNames = jsonSet != null ? jsonSet.stream()
                .filter(item -> !item.isDomain())
                .map(GroupShortJson::getName)
                .collect(Collectors.toSet()) : null;
        Set<String> domainNames = jsonSet != null ? jsonSet.stream()
                .filter(GroupShortJson::isDomain)
                .map(GroupShortJson::getName)
                .collect(Collectors.toSet()) : null;
        if (localNames == null || !localNames.isEmpty()) {
            result.addAll(getLocalGroups(localNames));
        }
        if (domainNames == null || !domainNames.isEmpty()) {
            result.addAll(listDomainGroups(prepareLdapNameFilter(domainNames)));
        }
        return result;
    }

    @Override
    public String getDomainName() {
        try {
            // getDC throws Win32Exception when no domain controller is available, and a LinkageError
            // where the Windows network library is missing. null then means "no domain", and every
            // domain lookup checks it before querying.
            Netapi32Util.DomainController domain = Netapi32Util.getDC();
            return domain.domainName;
        } catch (Win32Exception | LinkageError ex) {
            return null;
        }
    }

    @Override
    public String getHostName() {
        try {
            // An unresolvable local host maps to the same 422 OS data error as the lookups.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
    }

    private List<GroupJson> listDomainGroups(String query) {
        // Same flow as listDomainUsers, with a filter that selects group objects instead of person
        // users.
        if (getDomainName() == null || ldapTemplate == null) {
            return List.of();
        }
        List<GroupJson> groups = new ArrayList<>();
        DirContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        try {
            ctx = ldapTemplate.getContextSource().getReadOnlyContext();
            results = ctx
                    .search(AdUtils.getDefaultBaseDN(),
                            String.format("(&(objectCategory=group)(|(isCriticalSystemObject=FALSE)(!(isCriticalSystemObject=*)))%s)", query),
                            getSimpleSearchControls());

            while (results.hasMore()) {
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();

                groups.add(prepareLdapGroupJson(attrs));

                if (groups.size() == 1000) {
                    break;
                }
            }
        } catch (PartialResultException ex) {
            return groups;
        } catch (NamingException e) {
            log.error("Failed to get data from AD", e);
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        } finally {
            closeEnumeration(results);
            LdapUtils.closeContext(ctx);
        }
        return groups;
    }
    private List<GroupJson> getLocalGroups(Set<String> names) {
        // Projects name, comment, domain and sid to match GroupJson fields.
        String script = String.format("Get-LocalGroup %s | ForEach-Object {", prepareLocalNameFilter(names))
                + "    [PSCustomObject]@{"
                + "        name        = $_.Name;"
                + "        comment = $_.Description;"
                + "        domain = 'false';"
                + "        sid         = (New-Object System.Security.Principal.NTAccount($_.Name)).Translate([System.Security.Principal.SecurityIdentifier]).Value;"
                + "    };"
                + "} | ConvertTo-Json -Depth 2";
        try {
            return PowershellUtil.runPowershellScript(getReaderFunction(GroupJson.class), script);
        } catch (IOException ex) {
            log.error("Failed to get data from OS", ex);
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS,
                    HttpStatus.UNPROCESSABLE_ENTITY.value()));
        }
    }

    @Override
    public GroupJson getGroup(String name, Boolean domain) {
        List<GroupJson> groups;
        // Only an explicit TRUE searches the domain; null or false looks locally. The domain
        // lookup matches sAMAccountName exactly, and the first hit or null is returned.
        if (Boolean.TRUE.equals(domain)) {
            groups = listDomainGroups(prepareLdapNameFilter(Set.of(name)));
        }
        else {
            groups = getLocalGroups(Set.of(name));
        }
        return !groups.isEmpty() ? groups.getFirst() : null;
    }

    @Override
    public UserJson getUser(String username, Boolean domain) {
        List<UserJson> users;
        if (Boolean.TRUE.equals(domain)) {
            users = listDomainUsers(prepareLdapNameFilter(Set.of(username)));
        }
        else {
            users = getLocalUsers(Set.of(username));
        }
        return !users.isEmpty() ? users.getFirst() : null;
    }

    @Override
    public UserJson getUserBySID(String sid, Boolean domain) {
        if (Boolean.TRUE.equals(domain)) {
            // The string SID is turned into an escaped binary filter, because objectSid is stored
            // as bytes.
            List<UserJson> users = listDomainUsers(prepareLdapSidFilter(Set.of(sid)));
            return !users.isEmpty() ? users.getFirst() : null;
        }
        else {
            // Local accounts cannot be filtered by SID in the script, so every local user is
            // listed and the SIDs are compared as exact strings.
            Optional<UserJson> userOpt = getLocalUsers(null).stream()
                    .filter(userJson -> userJson.getSid().equals(sid))
                    .findFirst();
            return userOpt.orElse(null);
        }
    }

    private String prepareLocalNameFilter(Set<String> names) {
        if (names != null && !names.isEmpty()) {
            // Produces "-Name " followed by comma-separated expressions; an empty string leaves
            // the cmdlet unfiltered.
            return "-Name " + String.join(", ", names.stream().map(UserManagementServiceImpl::toPowershellStringExpression).toList());
        }
        return "";
    }

    private static String toPowershellStringExpression(String value) {
        if (value == null || value.isEmpty()) {
            return "''";
        }
        // Rebuilds the string from its UTF-16 code units, so no user text appears literally in the
        // script. For example, "ab" becomes (-join [char[]](97,98)). Null or empty input gives ''.
        return "(-join [char[]](" + value.chars().mapToObj(Integer::toString).collect(Collectors.joining(",")) + "))";
    }

    private String prepareLdapNameFilter(Set<String> names) {
        if (names != null && !names.isEmpty()) {
            StringBuilder builder = new StringBuilder("(|");
            // Builds an OR of exact matches, for example (|(sAMAccountName=a)(sAMAccountName=b)),
            // with each name escaped. An empty or null set yields "".
            names.forEach(name -> builder.append(String.format("(sAMAccountName=%s)", LdapEncoder.filterEncode(name))));
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    private String prepareLdapSidFilter(Set<String> sids) {
        if (sids != null && !sids.isEmpty()) {
            StringBuilder builder = new StringBuilder("(|");
            sids.forEach(sid -> builder.append(String.format("(objectSid=%s)", sidToFilterString(LdapUtils.convertStringSidToBinary(sid)))));
            builder.append(")");
            return builder.toString();
        }
        return "";
    }

    /**
     * Writes every byte as a backslash and two uppercase hex digits, the escaped form LDAP filters
     * use for binary values. A negative byte is formatted unsigned, so -1 gives \FF and 5 gives
     * \05.
     */
    public static String sidToFilterString(byte[] sidBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sidBytes) {
            sb.append("\\").append(String.format("%02X", b)); // Each byte in hex
        }
        return sb.toString();
    }

    /**
     * Short role mapper without permissions, also used by RolesServiceImpl.listRoles.
     */
    public static final Function<SecRoles, RoleJson> SEC_ROLE_TO_JSON = secRoles -> {
        RoleJson roleJson = new RoleJson();
        roleJson.setId(secRoles.getId());
        roleJson.setName(secRoles.getName());
        roleJson.setIsDefault(secRoles.getIsdefault());

        return roleJson;
    };

    /**
     * Parses the ConvertTo-Json output line by line instead of as one document, so a single object
     * and an array of objects are read the same way.
     */
    private static <T> Function<BufferedReader, List<T>> getReaderFunction(Class<T> clazz) {
        return r -> {
            List<T> result = new ArrayList<>();
            try {
                String line;
                AtomicBoolean found = new AtomicBoolean(false);
                StringBuilder builder = new StringBuilder();
                while ((line = r.readLine()) != null) {
                    // A line that is only "{" opens an object. The flag is set before the else-if
                    // below, so that brace is appended too.
                    if (line.trim().equals("{")) {
                        found.set(true);
                    }
                    // A line starting with "}" closes the object; only "}" is appended, dropping a
                    // trailing comma from "},". This relies on the objects holding flat values,
                    // since any such line ends the current object.
                    if (line.trim().startsWith("}")) {
                        builder.append("}");
                        result.add(new ObjectMapper().readValue(builder.toString(), clazz));
                        found.set(false);
                        builder = new StringBuilder();
                    }
                    else if (found.get()){
                        // Lines outside an object, such as the array's "[" and "]", are skipped
                        // because the flag is false.
                        builder.append(line);
                    }
                }
            } catch (IOException ex) {
                log.error("Failed get data from OS", ex);
                // A read failure here is reported with status 404.
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(UserManagementExceptionCodes.AXIS_AAM_FAILED_TO_GET_DATA_FROM_OS,
                        HttpStatus.NOT_FOUND.value()));
            }
            return result;
        };
    }
}
