/*
 * Holds the node under evaluation, its position and the node-set size; Function reads these for
 * position() and last().
 */
package com.obnonor.xml.xpath;

final class Context
{
	private Object _node = null;
	private int _position = -1;
	private int _totalNodes = -1;

	Context(Object node, int position, int totalNodes)
	{
		_node = node;
		_position = position;
		_totalNodes = totalNodes;
	}

	Object getContextNode()
	{
		return _node;
	}

	int getPosition()
	{
		return _position;
	}

	int getTotalNodes()
	{
		return _totalNodes;
	}
}
