/**
 * 散列表使用的链表节点
 */
final class ListNode {

	/** 键 */
	public final Object key;
	/** 散列值 */
	public final int hash;
	/** 值 */
	public Object value;
	/** 下一个节点 */
	public ListNode next;

	/**
	 * Leaves next null; key and hash are fixed from here on, while value and next can change.
	 */
	public ListNode(int hash, Object key, Object value) {
		super();
		this.hash = hash;
		this.key = key;
		this.value = value;
	}
}
