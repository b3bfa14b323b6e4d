/*
 * Array-backed list whose capacity is fixed at construction. Insert, add and addAll throw
 * IndexOutOfBoundsException rather than growing, and get and remove check the index against the
 * current size.
 */
package com.syrevan.epub;

class FixedList {
	private Object items [];
	private int capacity;
	private int size = 0;
	final ReaderHost owner;
	
	public FixedList(ReaderHost owner, int _capacity ) {
		this.owner = owner;
		capacity = _capacity;
		items = new Object [capacity]; 
	}
	
	public void insert(int index, Object item)
	{
		// An index equal to size appends, and a full list is rejected before anything shifts.
		if (index < 0 || index > size || size >= capacity) 
		{
		      throw new IndexOutOfBoundsException();
		}
		for (int i = size; i > index; i--) 
		{
		      items[i] = items[i-1];
		}
		items[index] = item;
		size++;		
	}	
	
	public void add(Object item) {
		if (size >= capacity) {
		      throw new IndexOutOfBoundsException();
		}		
		items[size++] = item;		
	}
	
	public void addAll(FixedList list) {
		// The combined size is checked first, so a call that would overflow adds nothing.
		if ( (size+list.size()) > capacity) {
		      throw new IndexOutOfBoundsException();
		}		
		for ( int i = 0; i <list.size(); i++ ) {
			items[size++] = list.get(i);
			
		}
	}	
	
	/**
	 * This only resets the count, so the old slots keep their references until they are
	 * overwritten.
	 */
	public void clear() {
		size = 0;
	}
	
	public Object get(int index) {
		if (index < 0 || index >= size) 
		{
		      throw new IndexOutOfBoundsException();
		}
		return items[index];
	}
	
	public Object remove(int index)
	{
		if (index < 0 || index >= size) 
		{
		      throw new IndexOutOfBoundsException();
		}
		Object ret=items[index];
		for (int i=index; i<size-1; i++) 
		{
			items[i] = items[i+1];
		}
		size--;
		return ret;
	}
	
	public int size() {
		return size;
      }	
}
