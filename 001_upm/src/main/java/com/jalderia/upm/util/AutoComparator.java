/*
 * Compares two objects by one named field, read by reflection from the first object's class or
 * else its direct superclass. Null values are settled first, following sortNull, and then non-null
 * values are compared according to the field's declared type, with the operands swapped for
 * descending order. A field that can't be found, an unlisted type or a reflective error all yield
 * 0, treating the pair as equal.
 */
package com.jalderia.upm.util;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Date;

/**
 * Descri : lists根据对象的属性字段排序（可升序、降序，支持int、float、double、long、string、date类型的比较）
 * 属性字段通过反射直接读取，先在对象自身类中查找，找不到时再到父类中查找
 */
public class AutoComparator implements Comparator<Object> {

	/**升序*/
	public static final String SORT_ASC = "asc";

	/**降序*/
	public static final String SORT_DESC = "desc";

	/**1:升序排列时，空字段排在有值字段的前面；降序排列时，空字段排在有值字段的后面*/
	public static final String SORTNULL1 = "1";

	/**2:无论是升序排列还是降序排列，空字段都排在有值字段的前面*/
	public static final String SORTNULL2 = "2";

	/**3:无论是升序排列还是降序排列，空字段都排在有值字段的后面*/
	public static final String SORTNULL3 = "3";

	/**
	 * 指定哪个字段需要排序
	 */
	private String sortField;

	/**
	 * 字段空值的位置在哪里，默认为1
	 * 1:升序排列时，空字段排在有值字段的前面；降序排列时，空字段排在有值字段的后面
	 * 2:无论是升序排列还是降序排列，空字段都排在有值字段的前面
	 * 3:无论是升序排列还是降序排列，空字段都排在有值字段的后面
	 */
	private String sortNull = SORTNULL1;

	/**
	 * 排序方式，默认为升序
	 */
	private String sortOrder = SORT_ASC;

	public AutoComparator(String sortField) {
		this.sortField = sortField;
	}

	public AutoComparator(String sortField, String sortOrder) {
		this.sortField = sortField;
		this.sortOrder = sortOrder;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getSortNull() {
		return sortNull;
	}

	public void setSortNull(String sortNull) {
		this.sortNull = sortNull;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// A null or blank field name makes every pair equal, so a stable sort leaves the list in
		// its input order.
		if(sortField == null || sortField.trim().equals("")) {
			return 0;
		}
		try {
			Field field = null;
			try {
				// Only fields declared directly on o1's class are found here. The same Field is
				// then read from o2 as well, so both objects must share that declaration.
				field = o1.getClass().getDeclaredField(sortField);
			}
			catch(Exception e) {
				// Looks only one level up, so a field declared higher still throws, reaching the
				// outer catch and returning 0.
				field = o1.getClass().getSuperclass().getDeclaredField(sortField);
			}
			if(field == null) {
				return 0;
			}
			// Needed to read private fields; without it field.get throws and every comparison
			// returns 0.
			field.setAccessible(true);

			Object f1 = field.get(o1);
			Object f2 = field.get(o2);

			//判断哪个字段空值排放位置在哪里
			switch(sortNull) {
				case SORTNULL1:
					// Nulls act as the smallest value, so they lead in ascending order and trail
					// in descending order; for example, ascending with f1 null and f2 equal to 5
					// returns -1.
					if(sortOrder.equals(SORT_ASC)) {
						//两个对象比较的结果有三种：大于，小于，等于。1：代表大于，-1：代表小于，0：代表等于。
						if(f1 == null && f2 != null) {
							return -1;
						}
						if(f1 != null && f2 == null) {
							return 1;
						}
						if(f1 == null && f2 == null) {
							return 0;
						}
					}
					else if(sortOrder.equals(SORT_DESC)) {
						if(f1 == null && f2 != null) {
							return 1;
						}
						if(f1 != null && f2 == null) {
							return -1;
						}
						if(f1 == null && f2 == null) {
							return 0;
						}
					}
					// With both values non-null, control breaks out to the typed comparison below.
					break;
				case SORTNULL2:
					// Nulls come first whatever the order: f1 null against a value returns -1 for
					// both asc and desc.
					if(f1 == null && f2 != null) {
						return -1;
					}
					if(f1 != null && f2 == null) {
						return 1;
					}
					if(f1 == null && f2 == null) {
						return 0;
					}
					break;
				case SORTNULL3:
					// Nulls come last whatever the order: f1 null against a value returns 1.
					if(f1 == null && f2 != null) {
						return 1;
					}
					if(f1 != null && f2 == null) {
						return -1;
					}
					if(f1 == null && f2 == null) {
						return 0;
					}
					break;
				// An unrecognised sortNull skips the null checks and goes straight to the typed
				// comparison.
				default:

			}

			// For a plain class this yields text such as "class java.lang.Integer", which the case
			// labels match exactly.
			String type = field.getGenericType().toString();
			switch(type) {
				case "class java.lang.String":
					if(sortOrder.equals(SORT_ASC)) {
						return ((String) f1).compareTo((String) f2);
					}
					else if(sortOrder.equals(SORT_DESC)) {

						return ((String) f2).compareTo((String) f1);
					}
					else {
						return 0;
					}
				case "class java.lang.Integer":
					if(sortOrder.equals(SORT_ASC)) {
						return Integer.compare((Integer) f1, (Integer) f2);
					}
					else if(sortOrder.equals(SORT_DESC)) {
						// Descending swaps the operands rather than negating the result: 3 against
						// 7 gives -1 ascending but 1 here, through Integer.compare(7, 3).
						return Integer.compare((Integer) f2, (Integer) f1);
					}
					else {
						return 0;
					}
				case "class java.lang.Long":
					if(sortOrder.equals(SORT_ASC)) {
						return Long.compare((Long) f1, (Long) f2);
					}
					else if(sortOrder.equals(SORT_DESC)) {
						return Long.compare((Long) f2, (Long) f1);
					}
					else {
						return 0;
					}
				case "class java.lang.Float":
					if(sortOrder.equals(SORT_ASC)) {
						return Float.compare((Float) f1, (Float) f2);
					}
					else if(sortOrder.equals(SORT_DESC)) {
						return Float.compare((Float) f2, (Float) f1);
					}
					else {
						return 0;
					}
				case "class java.lang.Double":
					if(sortOrder.equals(SORT_ASC)) {
						return Double.compare((Double) f1, (Double) f2);
					}
					else if(sortOrder.equals(SORT_DESC)) {
						return Double.compare((Double) f2, (Double) f1);
					}
					else {
						return 0;
					}
				case "class java.util.Date":
					if(sortOrder.equals(SORT_ASC)) {
						return ((Date) f1).compareTo((Date) f2);
					}
					else if(sortOrder.equals(SORT_DESC)) {
						return (((Date) f2).compareTo((Date) f1));
					}
					else {
						return 0;
					}
				// Field types outside these six compare as equal.
				default:
					return 0;
			}
		}
		catch(Exception e) {
			// Reflection and cast errors are printed, not rethrown, and the method then returns 0.
			e.printStackTrace();
		}
		return 0;
	}
}
