/*
 * Counts the panel's seconds once per timer tick and redraws them, stopping the timer once the
 * game is over or the count reaches 999.
 */
package evnoria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TimerTickListener implements ActionListener
{
	private MinesweeperPanel panel;
	
	TimerTickListener(MinesweeperPanel panel)
	{
		this.panel = panel;
	}
	
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		if (!panel.gameOver && panel.seconds < 999)
		{
			panel.seconds++;
			
			panel.drawTimer();
		}
		else
		{
			panel.timer.stop();
		}
	}
}
