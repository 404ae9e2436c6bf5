/*
 * Routes published topics to subscribers using a tree with one level per dot-separated field, plus
 * a separate map for unique topics. addSubscriber splits each subscriber's topics. Unique ones go
 * into the map keyed by topic. Others are walked into the tree, creating nodes as needed, and the
 * subscriber is attached at the last node, or at the node where a "**" part appears.
 * getSubscribersForTopic walks the same tree with a published topic's parts, following both exact
 * and "*" branches, and merges exact, greedy and unique matches into one set. Removal walks the
 * path again, and emptied nodes unlink themselves from their parents.
 */
package com.obnonor.server.messaging;

import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SubscriptionManager implements MessagingConstants {
	
	private static final String MSG_SUBSCRIBER_NO_TOPICS = "noTopics";
	private static final String MSG_REMOVE_NON_EXISTANT_SUBSCRIBER = "removeNonExistantSubscriber";

	/**
	 * Times each public operation; start and stop are paired through finally blocks, so a thrown
	 * exception still stops the token.
	 */
	private PerformanceMeter _perfMeter = null;
	/**
	 * Root of the tree; it has no parent and no name, which is how toString recognises it and
	 * prints [ROOT].
	 */
	private Node _root = new Node(null, null);
	/**
	 * Unique topics bypass the tree and map to exactly one subscriber, so a second subscriber for
	 * the same unique topic replaces the first. The map is synchronized because the public add and
	 * remove methods use it without holding this object's lock.
	 */
	private Map _uniqueTopicToSubscriber = Collections.synchronizedMap(new HashMap());

	SubscriptionManager(PerformanceMeter meter) {
		_perfMeter = meter;
	}

	/**
	 * A subscriber with null or no topics is logged and ignored. Tree updates go one topic at a
	 * time through the synchronized private overload, so a whole registration is not atomic.
	 */
	void addSubscriber(Subscriber s) {
		Token token = _perfMeter.start("addSubscriber()");
		try {
			Topic[] topics = s.getTopics();
			if (topics == null || topics.length == 0) {
				s_log.error(ResourceDictionary.getMessage(MSG_SUBSCRIBER_NO_TOPICS, SubscriptionManager.class, new String[] {"addSubscriber()", s.getClass().getName()}));
				return;
			}

			for (int i = 0; i < topics.length; i++) {
				if (topics[i].isUnique()) {
					// special case
					_uniqueTopicToSubscriber.put(topics[i], s);
				} else {
					this.addSubscriber(topics[i], s);
				}
			}
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Mirrors addSubscriber; a unique topic's entry is dropped whichever subscriber currently
	 * holds it.
	 */
	void removeSubscriber(Subscriber s) {
		Token token = _perfMeter.start("removeSubscriber()");
		try {
			Topic[] topics = s.getTopics();
			if (topics == null || topics.length == 0) {
				s_log.error(ResourceDictionary.getMessage(MSG_SUBSCRIBER_NO_TOPICS, SubscriptionManager.class, new String[] {"removeSubscriber()", s.getClass().getName()}));
				return;
			}
	
			for (int i = 0; i < topics.length; i++) {
				if (topics[i].isUnique()) {
					// special case
					_uniqueTopicToSubscriber.remove(topics[i]);
				} else {
					this.removeSubscriber(topics[i], s);
				}
			}
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * Candidates holds the nodes matching the parts consumed so far; each part replaces every
	 * candidate by its exact child and its "*" child, and greedy subscribers on each candidate are
	 * collected on the way. Example: subscriptions a.b, a.* and a.** against published a.b:
	 * consuming a moves from the root to node a; consuming b collects a's greedy set and keeps
	 * nodes b and *, whose exact subscribers are added afterwards.
	 */
	synchronized Set getSubscribersForTopic(Topic topic) {
		Token token = _perfMeter.start("getSubscribersForTopic()");
		try {
			Set result = new HashSet();
	
			List parts = topic.getParts();
	
			LinkedList candidates = new LinkedList();
			candidates.add(_root);
			
			// Stops early once no candidate survives, since no deeper part can then match.
			for (Iterator i = parts.iterator(); i.hasNext() && !candidates.isEmpty();) {
				String name = (String)i.next();
				
				// New nodes are pushed to the front and index is advanced past them, so only the
				// previous level's nodes are removed; the loop ends when index equals the number
				// of new nodes, leaving just the next level.
				for (int index = 0; index < candidates.size();) {
					Node node = (Node)candidates.remove(index);
		
					// check to see if there are subscribers wildcard subscribers for all the sub-parts of this node
					if (node.getFullWildcardSubscribers() != null) {
						result.addAll(node.getFullWildcardSubscribers());
					}
		
					// check to see if there is an explicit child
					Node child = node.getChild(name);
					if (child != null) {
						candidates.addFirst(child);
						index++;
					}
		
					// check to see if there is a child with a wild field
					if (node.getWildcardNode() != null) {
						candidates.addFirst(node.getWildcardNode());
						index++;
					}
				}
			}
	
			// at this point we have all the nodes with potential subscribers, we need to check for explicit subscribers
			for (Iterator i = candidates.iterator(); i.hasNext();) {
				Node node = (Node)i.next();
				
				if (node.getSubscribers() != null) {
					result.addAll(node.getSubscribers());
				}
			}
			
			// special case for unique subscribers
			if (_uniqueTopicToSubscriber.containsKey(topic)) {
				result.add(_uniqueTopicToSubscriber.get(topic));
			}
			
			return result;
		} finally {
			_perfMeter.stop(token);
		}
	}

	/**
	 * A "*" part uses the node's single wildcard child; "**" stores the subscriber as greedy on
	 * the current node and returns, which relies on Topic rejecting any part after "**". Example:
	 * a.*.c builds root, a, *, c and adds s to c.
	 */
	private synchronized void addSubscriber(Topic topic, Subscriber s) {
		Node node = _root;
		for (Iterator i = topic.getParts().iterator(); i.hasNext();) {
			String name = (String)i.next();
			
			if (Topic.ALL_SUB_TOPICS_WILDCARD.equals(name)) {
				node.addFullWildcardSubscriber(s);
				return;
			} else if (Topic.FIELD_WILDCARD.equals(name)) {
				Node child = node.getWildcardNode();
				if (child == null) {
					child = new Node(node, Topic.FIELD_WILDCARD);
					node.setWildcardNode(child);
				}
				node = child;
			} else {
				Node child = node.getChild(name);
				if (child == null) {
					child = new Node(node, name);
					node.addChild(child);
				}
				node = child;
			}
		}
		node.addSubscriber(s);
	}

	/**
	 * Follows the same path as addSubscriber without creating nodes and removes s at the last
	 * part; the node-level removals then prune nodes left empty.
	 */
	private synchronized void removeSubscriber(Topic topic, Subscriber s) {
		Node node = _root;
		for (Iterator i = topic.getParts().iterator(); i.hasNext();) {
			String name = (String)i.next();
			
			if (Topic.ALL_SUB_TOPICS_WILDCARD.equals(name)) {
				node.removeFullWildcardSubscriber(s);
			} else if (Topic.FIELD_WILDCARD.equals(name)) {
				node = node.getWildcardNode();
				if (!i.hasNext()) {
					// end of the line, remove the subscriber and bail
					if (node != null) {
						node.removeSubscriber(s);
					}
				}				
			} else {
				node = node.getChild(name);
				if (!i.hasNext()) {
					// end of the line, remove the subscriber and bail
					if (node != null) {
						node.removeSubscriber(s);
					}
				}
			}
		}
	}

	/**
	 * A single field level of the tree. Each set or map stays null until first needed and is reset
	 * to null when emptied, so a null check stands for empty throughout.
	 */
	private static final class Node {
		private Map _children = null;
		private Node _parent = null;
		private Node _wildField = null;
		private Set _fullWildSubscribers = null;
		private Set _subscribers = null;
		private String _name = null;

		public Node(Node parent, String name) {
			_parent = parent;
			_name = name;
		}

		/**
		 * Besides answering, removes empty children from the map as a side effect. Every child is
		 * visited even after a non-empty one is found, so pruning covers the whole subtree. The
		 * wildcard child is checked last and is not unlinked here.
		 */
		public boolean isEmpty() {
			boolean empty = true;
			
			// try to clean up all the children, the children of children, etc.
			if (_children != null) {
				for (Iterator i = _children.keySet().iterator(); i.hasNext();) {
					Node child = (Node)_children.get(i.next());
					if (child.isEmpty()) {
						i.remove();
					} else {
						empty = false;
					}
				}
				
				// go ahead and mark keep the children list from being hugely inflated
				if (empty && _children.size() == 0) {
					_children = null;
				}
			}
			
			if (!empty) {
				return false;
			}

			// check to see if we have any subscribers
			if (_subscribers != null) {
				return false;
			}

			if (_fullWildSubscribers != null) {
				return false;
			}
			
			if (_wildField != null) {
				return _wildField.isEmpty();
			}
			
			return true;
		}
		
		public Node getChild(String name) {
			if (_children != null) {
				return (Node)_children.get(name);
			} else {
				return null;
			}
		}

		public void addChild(Node child) {
			if (_children == null) {
				_children = new HashMap();
			}
			_children.put(child._name, child);
		}

		/**
		 * If this leaves no children and the node is otherwise empty, it unlinks itself from its
		 * parent in turn, so pruning climbs toward the root and stops there.
		 */
		public void removeChild(Node child) {
			if (_children != null) {
				_children.remove(child._name);
				
				// if we get an empty node, go ahead and re-collect it
				if (_children.size() == 0) {
					_children = null;
					if (isEmpty()) {
						if (this.getParent() != null) {
							this.getParent().removeChild(this);
						}
					}
				}
			}
		}
		
		public Node getParent() {
			return _parent;
		}

		public Node getWildcardNode() {
			return _wildField;
		}

		public void setWildcardNode(Node n) {
			_wildField = n;
		}

		public Set getFullWildcardSubscribers() {
			return _fullWildSubscribers;
		}

		public void addFullWildcardSubscriber(Subscriber s) {
			if (_fullWildSubscribers == null) {
				_fullWildSubscribers = new HashSet();
			}
			_fullWildSubscribers.add(s);
		}

		/**
		 * Once the last greedy subscriber goes, the set is dropped and this node asks its parent
		 * to prune it.
		 */
		public void removeFullWildcardSubscriber(Subscriber s) {
			if (_fullWildSubscribers != null) {
				_fullWildSubscribers.remove(s);
				if (_fullWildSubscribers.size() == 0) {
					_fullWildSubscribers = null;
					if (isEmpty()) {
						if (this.getParent() != null) {
							this.getParent().removeChild(this);
						}
					}
				}
			}
		}

		public Set getSubscribers() {
			return _subscribers;
		}

		public void addSubscriber(Subscriber s) {
			if (_subscribers == null) {
				_subscribers = new HashSet();
			}
			_subscribers.add(s);
		}

		/**
		 * A subscriber missing from the set is logged with this node's path; a missing set is
		 * ignored without logging.
		 */
		public void removeSubscriber(Subscriber s) {
			if (_subscribers != null) {
				if (!_subscribers.remove(s)) {
					s_log.error(ResourceDictionary.getMessage(MSG_REMOVE_NON_EXISTANT_SUBSCRIBER, SubscriptionManager.class, new String[] {s.getClass().getName(), this.toString()}));
				}
				
				if (_subscribers.size() == 0) {
					_subscribers = null;
					if (isEmpty()) {
						if (this.getParent() != null) {
							this.getParent().removeChild(this);
						}
					}
				}
			}
		}
		
		public String getName() {
			return _name;
		}
		
		/**
		 * Example: the node reached by a.*.c prints a.*.c, because the path is rebuilt from the
		 * root down.
		 */
		public String toString() {
			if (_parent == null && _name == null) {
				return "[ROOT]";
			} else {
				StringBuffer buff = new StringBuffer();
				this.buildTopicRecursively(this, buff);
				return buff.toString();
			}
			
		}
		
		private void buildTopicRecursively(Node node, StringBuffer buff) {
			if (node.getParent() != null) {
				this.buildTopicRecursively(node.getParent(), buff);
				if (node.getParent().getParent() != null) {		// emit the dot first for all nodes other than the first node
					buff.append(".");
				}
				buff.append(node.getName());
			}
		}
	}
}
