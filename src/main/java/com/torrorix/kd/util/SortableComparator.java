package com.torrorix.kd.util;

import com.torrorix.kd.bean.StatusInfo;

import java.util.Comparator;

/**
 * 约定把@放到顶部，#置于底部，其它按字母排序
 */
public class SortableComparator implements Comparator<Object> {
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareItems((StatusInfo) lhs, (StatusInfo) rhs);
	}

	/**
	 * 约定把@放到顶部，#置于底部，其它按字母排序
	 * 
	 * @param si1 第一个比较对象
	 * @param si2 第二个比较对象
	 * @return 比较大小结果
	 */
	public int compareItems(StatusInfo si1, StatusInfo si2) {
		// Equal details, "@" and "#" included, compare equal; others compare by String.compareTo,
		// which is case-sensitive.
		if (si1.getLetter().equals(si2.getLetter())) {
			return 0;
		} else if (si1.getLetter().equals("@") || si2.getLetter().equals("#")) {
			return -1;
		} else if (si1.getLetter().equals("#") || si2.getLetter().equals("@")) {
			return 1;
		}
		return si1.getLetter().compareTo(si2.getLetter());
	}
}
