/*
 * Parses a dot-separated topic string into fields, checking where wildcards may appear, and serves
 * as the key for tree routing and the unique-topic map. Each part becomes one level in the
 * subscription tree. A "*" or "**" part marks the topic as a subscription pattern rather than
 * something publishable. Equality and hashing use only the trimmed name.
 */
package com.obnonor.server.messaging;

import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Topic implements MessagingConstants {
	public static final String FIELD_DELIMITER = ".";
	public static final String FIELD_WILDCARD = "*";
	public static final String ALL_SUB_TOPICS_WILDCARD = "**";  // ignore all subtopics and finish the routing at this point

	private static final String MSG_NULL_ADDRESS = "nullAddress";
	private static final String MSG_NULL_TOPIC = "nullTopic";
	private static final String MSG_EMPTY_TOPIC = "emptyTopic";
	private static final String MSG_MALFORMED_GREEDY_WILDCARD = "malformedGreedyWildcard";
	private static final String MSG_MALFORMED_FIELD_WILDCARD = "malformedFieldWildcard";

	static Topic parseTopic(String address) {
		if (address != null) {
			return new Topic(address);
		} else {
			throw new NullPointerException(ResourceDictionary.getMessage(MSG_NULL_ADDRESS, Topic.class));
		}
	}

	static Topic createUniqueTopic() {
		// The "_unique." prefix is exactly what isUnique tests, so any topic starting with it,
		// parsed or generated, bypasses the tree.
		return new Topic(new StringBuffer("_unique.").append(UidProvider.createId()).toString());
	}

	private List _topicParts = new ArrayList();
	private String _topicName = null;
	private boolean _isDispatchable = true;

	public Topic(String topicName) {
		if (topicName == null) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_NULL_TOPIC, Topic.class));
		}
		
		topicName = topicName.trim();
		if (topicName.length() == 0) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_EMPTY_TOPIC, Topic.class));
		}

		// StringTokenizer skips empty fields, so "a..b" yields parts a and b while the stored name
		// keeps both dots, and a name made only of dots yields no parts.
		for (StringTokenizer toker = new StringTokenizer(topicName, Topic.FIELD_DELIMITER); toker.hasMoreTokens();) {
			String token = toker.nextToken();
			if (Topic.ALL_SUB_TOPICS_WILDCARD.equals(token)) {
				// will no longer respond to publication of specific topics, 'cus it will ignore subtopics
				_isDispatchable = false;
				// thus, no other fields should occure after this wildcard
				if (toker.hasMoreTokens()) {
					// Example: a.**.b throws here while a.** is accepted; x** and a* fail the
					// field check below instead.
					throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_MALFORMED_GREEDY_WILDCARD, Topic.class, new String[] {topicName, Topic.ALL_SUB_TOPICS_WILDCARD}));				
				}
			} else if (Topic.FIELD_WILDCARD.equals(token)) {
				// will no longer respond to publication of specific topics, 'cus it will ignore field values
				_isDispatchable = false;
			} else if (token.indexOf(Topic.FIELD_WILDCARD) >= 0) {
				// a wildcard may only make up a whole field
				throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_MALFORMED_FIELD_WILDCARD, Topic.class, new String[] {topicName, Topic.FIELD_WILDCARD}));
			}

			// Wildcard parts are kept as written so the tree stores them under the same names
			// SubscriptionManager compares against.
			_topicParts.add(token);
		}
		_topicName = topicName;
	}

	public String getTopicName() {
		return _topicName;
	}

	public List getParts() {
		return _topicParts;
	}
	
	boolean isDispatchable() {
		return _isDispatchable;
	}
	
	boolean isUnique() {
		return _topicName.startsWith("_unique.");
	}
	
	public int hashCode() {
		return _topicName.hashCode();
	}
	
	/**
	 * Names differing only in outer whitespace are equal, since the constructor trimmed them.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Topic) {
			return _topicName.equals(((Topic)obj)._topicName);
		} else {
			return false;
		}
	}
	
	public String toString() {
		return _topicName;
	}

}
