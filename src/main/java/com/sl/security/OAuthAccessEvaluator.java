/*
 * Reduces OAuth group or role claims to a set of access groups and to a fingerprint string of
 * them. normalizeGroups trims the incoming names and drops blank ones. It then keeps exactly one
 * of the four built-in groups: the first one present in a fixed order. buildAccessFingerprint
 * lowercases and sorts that result and joins it with '|'. normalizeAccessFingerprint reshapes a
 * stored fingerprint the same way, so two fingerprints for the same access compare equal as plain
 * strings. Every helper is static and stateless, and matching ignores case and surrounding
 * whitespace.
 */
package com.sl.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class OAuthAccessEvaluator {

	public static final String SESSION_EFFECTIVE_ACCESS_FINGERPRINT = "oauth.effectiveAccessFingerprint";

	private static final String PUBLIC_GROUP = "Public";
	private static final String ANALYST_GROUP = "Analyst";
	private static final String ADMINISTRATOR_GROUP = "Administrator";
	private static final String SUPER_USER_GROUP = "Super User";

	/**
	 * When several built-in groups match, the earliest one listed here becomes the effective
	 * group, so Public wins over every other group and Super User wins only when it is alone.
	 */
	private static final String[] BUILT_IN_OAUTH_ACCESS_GROUP_ORDER = new String[] {
		PUBLIC_GROUP, ANALYST_GROUP, ADMINISTRATOR_GROUP, SUPER_USER_GROUP
	};

	private OAuthAccessEvaluator() {
		// static helpers only
	}

	public static boolean isAccessClaimType(String claimType) {
		if (claimType == null) return false;
		String normalized = normalizeValue(claimType);
		if (normalized == null) return false;
		// Accepts a bare name or any value ending in a /claims/ suffix, checked after trimming and
		// lowercasing. For example, " MemberOf " and a URI ending in "/Claims/Role" both return
		// true.
		return "group".equals(normalized)
			|| "groups".equals(normalized)
			|| "role".equals(normalized)
			|| "roles".equals(normalized)
			|| "memberof".equals(normalized)
			|| "member_of".equals(normalized)
			|| normalized.endsWith("/claims/group")
			|| normalized.endsWith("/claims/groups")
			|| normalized.endsWith("/claims/role")
			|| normalized.endsWith("/claims/memberof")
			|| normalized.endsWith("/claims/member_of");
	}

	/**
	 * Example: ["Administrator", " analyst ", "Sales", ""] gives normalized {Sales, Analyst},
	 * matched {Administrator, Analyst}, and effective group Analyst. The blank entry is dropped
	 * and only the earlier built-in group is kept.
	 */
	public static NormalizationResult normalizeGroups(Collection<String> groups) {
		Set<String> normalizedGroups = new HashSet<String>();
		if (groups != null) {
			// Null and blank entries are dropped. This HashSet is case-sensitive, so "Sales" and
			// "sales" both survive until the fingerprint lowercases them.
			for (String group : groups) {
				String trimmed = trimToNull(group);
				if (trimmed != null) {
					normalizedGroups.add(trimmed);
				}
			}
		}

		// A TreeSet keeps the matched names in alphabetical order, not priority order, which is
		// why the effective group is tracked separately.
		Set<String> matchedBuiltInGroups = new TreeSet<String>();
		String effectiveGroup = null;
		for (String candidateGroup : BUILT_IN_OAUTH_ACCESS_GROUP_ORDER) {
			// The match ignores case, so a claim of "super user" counts as Super User.
			if (containsValueIgnoreCase(normalizedGroups, candidateGroup)) {
				matchedBuiltInGroups.add(candidateGroup);
				if (effectiveGroup == null) {
					effectiveGroup = candidateGroup;
				}
			}
		}

		if (!matchedBuiltInGroups.isEmpty()) {
			// Every case variant of a matched built-in group is removed. Only the effective group
			// is then added back in its canonical spelling, so the result holds exactly one
			// built-in group.
			removeValuesIgnoreCase(normalizedGroups, matchedBuiltInGroups);
			normalizedGroups.add(effectiveGroup);
		}

		return new NormalizationResult(normalizedGroups, matchedBuiltInGroups, effectiveGroup);
	}

	/**
	 * Example: ["Sales", "Administrator", "public"] normalizes to {Sales, Public} and yields
	 * "public|sales". Null, empty or all-blank input yields null.
	 */
	public static String buildAccessFingerprint(Collection<String> groups) {
		NormalizationResult normalizationResult = normalizeGroups(groups);
		Set<String> normalizedGroups = normalizationResult.getNormalizedGroups();
		return joinFingerprintValues(normalizedGroups);
	}

	/**
	 * Unlike buildAccessFingerprint, this does not collapse built-in groups; it only re-sorts,
	 * lowercases and deduplicates. Example: " | B|a |" splits into "", " B", "a " and becomes
	 * "a|b".
	 */
	public static String normalizeAccessFingerprint(String value) {
		String trimmed = trimToNull(value);
		if (trimmed == null) return null;

		TreeSet<String> fingerprintValues = new TreeSet<String>();
		String[] rawValues = trimmed.split("\\|");
		for (String rawValue : rawValues) {
			String normalizedValue = normalizeValue(rawValue);
			if (normalizedValue != null) {
				fingerprintValues.add(normalizedValue);
			}
		}

		return joinFingerprintValues(fingerprintValues);
	}

	/**
	 * Does a linear scan that normalizes each element, since the sets it is given keep their
	 * original case.
	 */
	private static boolean containsValueIgnoreCase(Collection<String> values, String candidate) {
		String normalizedCandidate = normalizeValue(candidate);
		if (values == null || normalizedCandidate == null) return false;

		for (String value : values) {
			if (normalizedCandidate.equals(normalizeValue(value))) {
				return true;
			}
		}

		return false;
	}

	private static void removeValuesIgnoreCase(Set<String> values, Collection<String> candidates) {
		if (values == null || values.isEmpty() || candidates == null || candidates.isEmpty()) return;

		Set<String> normalizedCandidates = new HashSet<String>();
		for (String candidate : candidates) {
			String normalizedCandidate = normalizeValue(candidate);
			if (normalizedCandidate != null) {
				normalizedCandidates.add(normalizedCandidate);
			}
		}
		if (normalizedCandidates.isEmpty()) return;

		// Matches are collected first and removed afterwards, because removing from a HashSet
		// while iterating it would throw ConcurrentModificationException.
		Set<String> toRemove = new HashSet<String>();
		for (String value : values) {
			if (normalizedCandidates.contains(normalizeValue(value))) {
				toRemove.add(value);
			}
		}
		values.removeAll(toRemove);
	}

	private static String trimToNull(String value) {
		if (value == null) return null;
		String trimmed = value.trim();
		return trimmed.length() == 0 ? null : trimmed;
	}

	private static String normalizeValue(String value) {
		String trimmed = trimToNull(value);
		return trimmed == null ? null : trimmed.toLowerCase();
	}

	private static String joinFingerprintValues(Collection<String> values) {
		// Values are normalized again here, so callers may pass raw or mixed-case sets. The sorted
		// TreeSet makes the output independent of input order.
		if (values == null || values.isEmpty()) return null;

		TreeSet<String> normalizedValues = new TreeSet<String>();
		for (String value : values) {
			String normalizedValue = normalizeValue(value);
			if (normalizedValue != null) {
				normalizedValues.add(normalizedValue);
			}
		}

		if (normalizedValues.isEmpty()) return null;

		StringBuilder fingerprint = new StringBuilder();
		for (String value : normalizedValues) {
			if (fingerprint.length() > 0) {
				fingerprint.append('|');
			}
			fingerprint.append(value);
		}
		return fingerprint.toString();
	}

	/**
	 * An immutable snapshot: the constructor and every getter copy the sets, so changes made by a
	 * caller never reach the stored state.
	 */
	public static final class NormalizationResult {
		private final Set<String> normalizedGroups;
		private final Set<String> matchedBuiltInGroups;
		private final String effectiveBuiltInGroup;

		private NormalizationResult(Set<String> normalizedGroups,
				Set<String> matchedBuiltInGroups,
				String effectiveBuiltInGroup) {
			this.normalizedGroups = new HashSet<String>(normalizedGroups);
			this.matchedBuiltInGroups = new TreeSet<String>(matchedBuiltInGroups);
			this.effectiveBuiltInGroup = effectiveBuiltInGroup;
		}

		public Set<String> getNormalizedGroups() {
			return new HashSet<String>(normalizedGroups);
		}

		public Set<String> getMatchedBuiltInGroups() {
			return new TreeSet<String>(matchedBuiltInGroups);
		}

		public String getEffectiveBuiltInGroup() {
			return effectiveBuiltInGroup;
		}

		/**
		 * True when the claims named more than one built-in group, even though the normalized
		 * groups keep only the effective one.
		 */
		public boolean hasMultipleBuiltInGroups() {
			return matchedBuiltInGroups.size() > 1;
		}
	}
}
