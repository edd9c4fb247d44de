package com.apptimize;

class ParamsCollector extends BaseVisitor
{

    private final ExposureCollector params;
    private FlagEvaluator enabled;


    /**
     * Creates a visitor that adds the parameters of each visited event to the given builder while enabled.
     *
     * @param params Target for collected parameter objects.
     */
    public ParamsCollector(ExposureCollector params)
    {
        this.params = params;
    }

    @Override
    public boolean visitEvent(EventNode node)
    {
        if(enabled.isEnabled())
        {
            params.add(node.getParameters());
        }
        
        return true;
    }

    static FlagEvaluator setEnabled(ParamsCollector collector, FlagEvaluator enabled)
    {
        collector.enabled = enabled;
        return enabled;
    }
}
