/*
 * Combines a flow arrival/release generator and an SRG failure/repair generator into a single
 * simulation event source. Each incoming event is handed back to whichever generator owns its
 * event type, and any other event type throws.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.examples.onlineSim.resilience.NRSim_EG_exponentialSRGFailureGenerator;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.ICombinedEventGenerator;
import com.net2plan.interfaces.simulation.IEventGenerator;
import com.net2plan.interfaces.simulation.SimEvent;

public class OnlineSim_FlowAndFailureGenerator extends ICombinedEventGenerator
{
	public OnlineSim_FlowAndFailureGenerator ()
	{
		// The array order fixes the indexes used in processEvent: flows at 0, failures at 1.
		super(new IEventGenerator[]{ new CACSim_EG_flowGenerator() , new NRSim_EG_exponentialSRGFailureGenerator()});
	}
	
	@Override
	public void processEvent(NetPlan currentNetPlan, SimEvent event)
	{
		if ((event.getEventObject() instanceof CACSim_EG_flowGenerator.FlowRequest) || (event.getEventObject() instanceof CACSim_EG_flowGenerator.FlowRelease))
			this.eventGenerators [0].processEvent(currentNetPlan, event);
		else if ((event.getEventObject() instanceof NRSim_EG_exponentialSRGFailureGenerator.SRGUp) || (event.getEventObject() instanceof NRSim_EG_exponentialSRGFailureGenerator.SRGDown))
			this.eventGenerators [1].processEvent(currentNetPlan, event);
		else throw new RuntimeException ("Bad");
	}

}
