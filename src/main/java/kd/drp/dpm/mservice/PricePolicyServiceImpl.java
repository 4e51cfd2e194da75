/*
 * Finds the price that a retail price policy gives one item, barcode, price unit and channel on a
 * business date. matchPricePolicy first validates the request through checkServiceParam. It then
 * queries approved policy rows that match every field and cover the date, and takes the first row
 * whose bill type qualifies. judgePriceTypeLevel turns that row into a result: getPriceField lists
 * the price kinds priced above zero, the lowest-level price type among them is loaded, and
 * matchTopLevelPrice divides that kind's amount by the row's price quantity.
 */
package kd.drp.dpm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.model.condition.PricePolicyCondition;
import kd.drp.dpm.common.model.result.PricePolicyResult;
import kd.drp.dpm.common.model.result.ResultMessage;
import kd.drp.dpm.common.retailpriceenum.PriceTypeCheckboxEnum;
import kd.drp.dpm.common.retailpriceenum.RetailPriceTypeEnum;
import kd.drp.dpm.common.util.CommonUtil;
import kd.drp.dpm.mservice.api.PricePolicyService;

public class PricePolicyServiceImpl  implements PricePolicyService {

    private Log logger = LogFactory.getLog(PricePolicyServiceImpl.class);
    /**
     * Columns read from each policy row; any field later read from the row, including the five
     * amounts that getPriceField compares with zero, must be listed here.
     */
    private static final String PRICE_QUERY_FIELD=
            "id,billno,channel,billstatus,billtype,enable,pricedetailentity.item,pricedetailentity.item.name,pricedetailentity.barcode,pricedetailentity.priceunit,"
                    +"pricedetailentity.pricenum,pricedetailentity.stocktype,pricedetailentity.priceeffectdate,pricedetailentity.priceinvaliddate,"
                    +"pricedetailentity.retailprice,pricedetailentity.uniqueprice,pricedetailentity.factoryprice,pricedetailentity.memberprice,pricedetailentity.specialprice,"
                    +"userangeentity.hasdistributed";
    /**
     * Columns of a price type record; only pricefield, which picks the amount, and iscontrolprice
     * are read back.
     */
    private static final String PRICE_TYPE_QUERY_FIELD=
            "number,name,iscontrolprice,isallowadjust,pricefield,level,enable,status,disabletime";

    @Override
    public ResultMessage<PricePolicyResult> matchPricePolicy(PricePolicyCondition condition) {
        this.logger.info("价格政策调用:"+ JSON.toJSONString(condition));
        ResultMessage<PricePolicyResult> result = new ResultMessage<>();
        // Validation writes its message into this same result, so an empty message read back means
        // go on; if no policy row qualifies below, this validated result is what the caller gets.
        this.checkServiceParam(result,condition);
        if(StringUtils.isNotEmpty(result.getMessage())){
            return result;
        }
        // Every condition is joined with and: item, barcode, price unit and channel must match
        // exactly, and status, enable and the invalid flag must hold the fixed codes given.
        QFilter filter=new QFilter("pricedetailentity.item","=",condition.getItemId());
        filter.and(new QFilter("billstatus","=","C"));
        filter.and(new QFilter("enable","=","A"));
        filter.and(new QFilter("pricedetailentity.priceisinvalid","=","0"));
        filter.and(new QFilter("userangeentity.pricebranch","=",condition.getChannel()));//渠道  为 价格政策适用范围

        String useTerminal = condition.getUseTerminal();//使用终端，多个以逗号分隔
        // With no terminal given no filter is added and any terminal matches; "a,b" splits into
        // two values and the row's terminal must be one of them.
        if(StringUtils.isNotEmpty(useTerminal)){
            String[] useterminals = useTerminal.split(",");
            filter.and(new QFilter("useterminal","in",useterminals));
        }

        filter.and(new QFilter("pricedetailentity.priceunit","=",condition.getPriceUnit()));
        filter.and(new QFilter("pricedetailentity.barcode","=",condition.getBarcode()));

        // The same business date bounds both ends, so a detail effective and invalid on that date
        // itself still matches.
        filter.and(new QFilter("pricedetailentity.priceeffectdate","<=",CommonUtil.stringToDateformat(condition.getBizDate())));
        filter.and(new QFilter("pricedetailentity.priceinvaliddate",">=",CommonUtil.stringToDateformat(condition.getBizDate())));

        // Rows come sorted by bill type descending, then latest audit date first, so among several
        // matches the first qualifying one in that order wins.
        List<DynamicObject> pricePolicyList=
                QueryServiceHelper.query("dpm_retailpricelist",PRICE_QUERY_FIELD,new QFilter[]{filter},"billtype desc,auditdate desc");

        // Only the first row of either listed bill type is used, and the loop stops there even if
        // that row yields no price; other rows are never tried.
        for(DynamicObject dynamicObject:pricePolicyList){
            String billType=dynamicObject.getString("billtype");
            boolean distributed=dynamicObject.getBoolean("userangeentity.hasdistributed");
            if("920289759207803904".equals(billType)){// 该单据类型无需分发即可取价
                result=judgePriceTypeLevel(dynamicObject);
                break;
            }else if("920045548189278208".equals(billType)&&distributed){// 该单据类型需已分发
                result=judgePriceTypeLevel(dynamicObject);
                break;
            }
        }
        this.logger.info("价格政策返回:"+ JSON.toJSONString(result));
        return result;
    }

    /**
     * 判断优先级别
     */
    private ResultMessage<PricePolicyResult> judgePriceTypeLevel(DynamicObject pricePolicy){
        // Starts neither success nor fail, and is returned so when the row has no positive price
        // or no price type matches its price kinds.
        ResultMessage<PricePolicyResult> result=new ResultMessage<>();
            try {
                List<String> priceFields = this.getPriceField(pricePolicy);
                // Example: retail price 100, member price 80 and zero elsewhere give two price
                // kinds, and whichever of those two types has the smaller level decides the amount
                // used.
                if(priceFields.size()>0){
                    PricePolicyResult pricePolicyResult=new PricePolicyResult();
                    QFilter filter=new QFilter("pricefield","in",priceFields);
                    // Sorted by level ascending and limited to one record, so a lower level number
                    // wins.
                    DynamicObject[] dynamicObjects=
                            BusinessDataServiceHelper.load("dpm_retailpricetype",PRICE_TYPE_QUERY_FIELD,new QFilter[]{filter},"level asc",1);
                    if(dynamicObjects.length>0){
                        DynamicObject priceType=dynamicObjects[0];
                        pricePolicyResult.setBillNo(pricePolicy.getString("billno"));
                        pricePolicyResult.setBarcode(pricePolicy.getString("pricedetailentity.barcode"));
                        pricePolicyResult.setChannel(pricePolicy.getString("channel"));
                        pricePolicyResult.setControllerPrice(priceType.getBoolean("iscontrolprice"));
                        pricePolicyResult.setItemId(pricePolicy.getLong("pricedetailentity.item"));
                        pricePolicyResult.setItemName(pricePolicy.getString("pricedetailentity.item.name"));
                        // Match status is set once a price type is found, even when
                        // matchTopLevelPrice leaves the price empty.
                        pricePolicyResult.setMatchStatus("1");

                        this.matchTopLevelPrice(pricePolicyResult,pricePolicy,priceType);
                        pricePolicyResult.setPriceNum(pricePolicy.getBigDecimal("pricedetailentity.pricenum"));
                        pricePolicyResult.setPriceUnit(pricePolicy.getString("pricedetailentity.priceunit"));
                        pricePolicyResult.setStockType(pricePolicy.getString("pricedetailentity.stocktype"));
                        result.success(pricePolicyResult);
                    }
                }
            }catch (Exception e){
                result.fail("取价错误:"+e.getMessage());
                logger.error(e);
            }
        return result;
    }

    /**
     * Adds one price kind code for each of the five amounts strictly above zero, in the order
     * retail, unique, factory, member, special; an empty list means the row cannot be priced.
     */
    private List<String> getPriceField(DynamicObject pricePolicy){
        List<String> priceFields=new ArrayList<>(5);
        if(pricePolicy.getBigDecimal("pricedetailentity.retailprice").compareTo(BigDecimal.ZERO)>0){
            priceFields.add(PriceTypeCheckboxEnum.RPCHECKBOX.getPriceType());
        }
        if(pricePolicy.getBigDecimal("pricedetailentity.uniqueprice").compareTo(BigDecimal.ZERO)>0){
            priceFields.add(PriceTypeCheckboxEnum.UPCHECKBOX.getPriceType());
        }
        if(pricePolicy.getBigDecimal("pricedetailentity.factoryprice").compareTo(BigDecimal.ZERO)>0){
            priceFields.add(PriceTypeCheckboxEnum.FPCHECKBOX.getPriceType());
        }
        if(pricePolicy.getBigDecimal("pricedetailentity.memberprice").compareTo(BigDecimal.ZERO)>0){
            priceFields.add(PriceTypeCheckboxEnum.MPCHECKBOX.getPriceType());
        }
        if(pricePolicy.getBigDecimal("pricedetailentity.specialprice").compareTo(BigDecimal.ZERO)>0){
            priceFields.add(PriceTypeCheckboxEnum.SPCHECKBOX.getPriceType());
        }
        return priceFields;
    }

    /**
     * Example: field "D" with member price 50 and quantity 2 gives a price of 25, labelled with
     * the member type name. A quantity of zero or less returns early, which also avoids dividing
     * by zero; a field code outside A to E leaves price and type unset.
     */
    private void matchTopLevelPrice(PricePolicyResult pricePolicyResult,DynamicObject pricePolicy,DynamicObject priceType){
        BigDecimal pricenum=pricePolicy.getBigDecimal("pricedetailentity.pricenum");
        if(pricenum.compareTo(BigDecimal.ZERO)<=0 ){
            return;
        }
        switch (priceType.getString("pricefield")){
            case "A":
                // DECIMAL64 rounds a quotient that does not end, such as 100 / 3, to 16 digits.
                pricePolicyResult.setPrice(pricePolicy.getBigDecimal("pricedetailentity.retailprice").divide(pricenum,MathContext.DECIMAL64));
                pricePolicyResult.setPriceType(RetailPriceTypeEnum.RPCHECKBOX.getName());
                break;
            case "B":
                pricePolicyResult.setPrice(pricePolicy.getBigDecimal("pricedetailentity.factoryprice").divide(pricenum,MathContext.DECIMAL64));
                pricePolicyResult.setPriceType(RetailPriceTypeEnum.FPCHECKBOX.getName());
                break;
            case "C":
                pricePolicyResult.setPrice(pricePolicy.getBigDecimal("pricedetailentity.uniqueprice").divide(pricenum,MathContext.DECIMAL64));
                pricePolicyResult.setPriceType(RetailPriceTypeEnum.UPCHECKBOX.getName());
                break;
            case "D":
                pricePolicyResult.setPrice(pricePolicy.getBigDecimal("pricedetailentity.memberprice").divide(pricenum,MathContext.DECIMAL64));
                pricePolicyResult.setPriceType(RetailPriceTypeEnum.MPCHECKBOX.getName());
                break;
            case "E":
                pricePolicyResult.setPrice(pricePolicy.getBigDecimal("pricedetailentity.specialprice").divide(pricenum,MathContext.DECIMAL64));
                pricePolicyResult.setPriceType(RetailPriceTypeEnum.SPCHECKBOX.getName());
                break;
        }
    }

    /**
     * Appends a space-ended message for each empty required field; the terminal is optional. fail
     * is called on every request, with empty text when all fields are present, and the caller
     * reads that message back to decide whether to go on.
     */
    private void checkServiceParam(ResultMessage<PricePolicyResult> result,PricePolicyCondition  condition){
        StringBuilder sb=new StringBuilder();
        if(StringUtils.isEmpty(condition.getItemId())){
            sb.append("商品id不能为空 ");
        }
        if(StringUtils.isEmpty(condition.getBarcode())){
            sb.append("商品条形码不能为空 ");
        }
        if(StringUtils.isEmpty(condition.getChannel())){
            sb.append("渠道不能为空 ");
        }
        if(StringUtils.isEmpty(condition.getPriceUnit())){
            sb.append("计价类型不能为空 ");
        }
        if(StringUtils.isEmpty(condition.getBizDate())){
            sb.append("业务日期不能为空 ");
        }
        result.fail(sb.toString());
    }
}
