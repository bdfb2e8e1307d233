/*
 * Holds components in a LinkedList and forwards size, isEmpty, clear, iteration, forEach,
 * spliterator and toString to it, so the list works in for-each loops; the public field lets
 * callers change or replace the list directly.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

public final class ComponentList implements Iterable<Component> {

	public List<Component> components = new LinkedList<>();

	public ComponentList() {
	}

	public void clear() {
		components.clear();
	}

	public boolean isEmpty() {
		return components.isEmpty();
	}

	public int size() {
		return components.size();
	}

	@Override
	public Iterator<Component> iterator() {
		return components.iterator();
	}

	@Override
	public void forEach(Consumer<? super Component> action) {
		components.forEach(action);
	}

	@Override
	public Spliterator<Component> spliterator() {
		return components.spliterator();
	}

	@Override
	public String toString() {
		return components.toString();
	}

}
