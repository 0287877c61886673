package com.cyvevo.bookviewer.scr;

import android.view.animation.AnimationUtils;

/**
 * Drives a coordinate over time through an interpolator, clamped to [min_coord, max_coord].
 */
public class BookScroller {
	public static abstract class BookInterpolator {
		/**
		 * Time is measured in seconds from the scroller start.
		 */
		abstract float getCoord(float time); // coordinate at time !!! time must be in seconds !!!
		abstract float getVelocity(float time);
		abstract boolean isFinished(float time);
	}
	public static final class LinearInterpolator extends BookInterpolator {
		float velocity, start_coord;
		public LinearInterpolator(float velo) {
			velocity = velo;
		}
		@Override
		float getCoord(float time) {
			// start_coord is kept only here so that setVelocity can continue smoothly from the
			// current coordinate.
			return start_coord + velocity*time;
		}
		@Override
		float getVelocity(float time) {
			return velocity;
		}
		@Override
		boolean isFinished(float time) {
			return velocity == 0;
		}
	}
	public static final class AccelerateInterpolator extends BookInterpolator {
		public final float velocity;
		public final float accelerate;
		public final float max_time;
		public AccelerateInterpolator(float velo, float accel, float max_tm) {
			velocity = velo;
			// Acceleration always opposes the initial velocity whatever the sign passed, e.g.
			// velo=-5, accel=2 gives +2.
			accelerate = -accel * Math.signum(velo) * Math.signum(accel);
			max_time = max_tm;
		}
		@Override
		float getCoord(float time) {
			// No start coordinate: the path always starts at 0.
			return velocity*time + accelerate*time*time*0.5f;
		}
		@Override
		float getVelocity(float time) {
			return velocity + accelerate*time;
		}
		@Override
		boolean isFinished(float time) {
			// Stops only by time; past the velocity's zero crossing the motion reverses until
			// max_time.
			return time >= max_time;
		}
	}
	
	// Текущее значение координаты, полученное от интерполятора.
	private float curr_coord;
	// Текущее значение скорости. Заполняется интерполятором.
	private float curr_velocity;
	
	// Минимальное значение текущей координаты.
	private int min_coord;
	// Максимальное значение текущей координаты.
	private int max_coord;
	// Анимационное время последнего вызова computeScrollOffset, в миллисекундах.
	private long last_atime;
	// Результат последнего computeScrollOffset.
	private boolean last_res;
	// Координата на момент последнего takeOffset.
	private float last_coord;
	
	// Время в милисекундах начала анимации, правильно сместится при вызовах pause/resume.
	private long start_time;
	// Идёт ли анимация.
	private boolean running;
	// Время в миллисекундах, когда скроллер был взят на паузу. См. pause()/resume().
	private long pause_time;
	// Анимационный интерполятор значения.
	private BookInterpolator interp;
	
	public BookScroller(BookInterpolator interpolator, int min_coord, int max_coord) {
		interp = interpolator;
		this.min_coord = min_coord;
		this.max_coord = max_coord;
	}
	
	public boolean isStarted() {
		// start_time stays 0 until start(), so a never-started scroller reports false.
		return start_time != 0;
	}
	
	public boolean isInfinit() {
		return min_coord == Integer.MIN_VALUE && max_coord == Integer.MAX_VALUE;
	}
	
	// Вычисляет текущую координату и скорость по интерполятору, не выходя за границы.
	// Res=true: пора анимировать текущую координату (в том числе на паузе).
	// Res=false: анимировать не нужно.
	public boolean computeScrollOffset(long atime) {
		// Repeated calls within one frame return the cached result without recomputing.
		if (atime == last_atime) return last_res;
		last_atime = atime;
		if (!running) return last_res = false;
		// While paused the frame is still reported as animating, with the coordinate frozen.
		if (pause_time != 0) return last_res = true;
		
		// The int cast keeps millisecond differences small before scaling to seconds.
		float time = 0.001f*(int)(atime-start_time);
		curr_coord = interp.getCoord(time);
		curr_velocity = interp.getVelocity(time);
		if (curr_coord < min_coord) {
			// Координата вышла за нижнюю границу - возвращаем её, и останавливаемся, если скорость направлена в границу.
			curr_coord = min_coord;
			if (curr_velocity <= 0) {
				running = false;
			}
		}
		if (curr_coord > max_coord) {
			// Координата вышла за верхнюю границу - возвращаем её, и останавливаемся, если скорость направлена в границу.
			curr_coord = max_coord;
			if (curr_velocity >= 0) {
				running = false;
			}
		}
		if (interp.isFinished(time) || min_coord == max_coord) {
			// Интерполятор отработал или диапазон вырожден - останавливаемся.
			running = false;
		}
		return last_res = true;
	}
	
	// Запускает анимацию с нулевой координаты; значения считает computeScrollOffset.
	public void start() {
		last_coord = 0;
		curr_coord = 0;
		start_time = AnimationUtils.currentAnimationTimeMillis();
		running = true;
	}
	
	// Пауза анимации. Если уже на паузе, ничего особенного не делает. Если не на паузе - вызывает computeScrollOffset, чтобы на момент начала паузы вычислить значения в его текущем фрейме.
	public void pause() {
		if (pause_time == 0) {
			long atime = AnimationUtils.currentAnimationTimeMillis();
			computeScrollOffset(atime);
			pause_time = atime;
		}
	}
	
	public void resume() {
		long atime = AnimationUtils.currentAnimationTimeMillis();
		if (pause_time != 0) {
			// Shifting the start by the pause length makes the interpolator continue where it
			// paused.
			start_time += atime - pause_time;
			pause_time = 0;
		}
		computeScrollOffset(atime);
	}
	
	public boolean isPaused() {
		return pause_time != 0;
	}
	
	// Текущее значение координаты.
	public float getCoord() {
		return curr_coord;
	}

	// Смещение с последнего вызова takeOffset; запоминает текущую координату.
	public float takeOffset() {
		float r = curr_coord - last_coord;
		last_coord = curr_coord;
		return r;
	}
	
	// Смещение с последнего вызова takeOffset, без запоминания.
	public float peekOffset() {
		return curr_coord - last_coord;
	}
	
	public float getVelocity() {
		return curr_velocity;
	}
	
	// Меняет скорость на лету.
	// В настоящий момент работает только для LinearInterpolator, где скорость - единственный используемый параметр.
	public void setVelocity(float velocity) {
		if (running && interp instanceof LinearInterpolator) {
			LinearInterpolator linterp = (LinearInterpolator) interp;
			long atime = AnimationUtils.currentAnimationTimeMillis();
			// Сначала адаптируем координату.
			float time = 0.001f*(int)(atime-start_time);
			// Order matters: the coordinate must be taken with the old velocity and old
			// start_time, or the position jumps.
			linterp.start_coord = linterp.getCoord(time);
			// Потом ставим скорость.
			linterp.velocity = velocity;
			// Затем, и только потом, смещаем время.
			start_time = atime;
		}
	}
}
